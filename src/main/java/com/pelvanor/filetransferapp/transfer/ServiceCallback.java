/*
 * Receives send-session events and applies them to a TransferSession, posting the follow-up work
 * to the session's main handler.
 */
package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.cache.SendSession;

import java.util.List;

/*package-local*/ class ServiceCallback implements SendSession.SendListener {

    final TransferSession session;

    /*package-local*/ ServiceCallback(TransferSession session) {
        this.session = session;
    }

    /**
     * Closes the connection and stores the reason before posting disconnectTask, so the reason is
     * already set when the task runs.
     */
    @Override
    public void onError(TransferSession.ErrorReason reason) {
        session.closeConnection();
        session.errorReason = reason;
        session.mainHandler.post(session.disconnectTask);
    }

    /**
     * New entries are appended, and the service is handed the whole accumulated list, not just
     * this batch.
     */
    @Override
    public void onTransfers(List<TransferEntry> tasks) {
        session.transfers.addAll(tasks);
        session.mainHandler.post(() -> session.config.service.notifyFiles(session, session.transfers));
    }
}
