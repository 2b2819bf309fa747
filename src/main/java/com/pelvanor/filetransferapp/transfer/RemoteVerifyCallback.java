/*
 * Marks the peer's half of verification as done once its protocol version has been fetched, then
 * lets the shared guard continue. Completion after an abort is ignored, and failures go to
 * guard.fail.
 */
package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.cache.ProtocolCallback;

class RemoteVerifyCallback implements ProtocolCallback {
    final TransferSession session;
    final ConnectionGuard guard;

    RemoteVerifyCallback(TransferSession session, ConnectionGuard guard) {
        this.session = session;
        this.guard = guard;
    }

    @Override
    public void onComplete() {
        if (!guard.aborted) {
            guard.remoteVerified = true;
            guard.onBothVerified();
        }
    }

    @Override
    public void onFailure(TransferSession.ErrorReason reason) {
        guard.fail(reason);
    }
}
