/*
 * Runs on the sending side once the PIN has been sent: it asks the receiver for the peer's verdict
 * and passes the answer to AuthResultCallback, or tears the session down if sending failed.
 */
package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.cache.ProtocolCallback;

class AuthStartCallback implements ProtocolCallback {
    final TransferSession session;

    AuthStartCallback(TransferSession session) {
        this.session = session;
    }

    @Override
    public void onComplete() {
        session.receiver.fetchAuthResult(new AuthResultCallback(this));
    }

    @Override
    public void onFailure(TransferSession.ErrorReason reason) {
        session.closeConnection();
        session.errorReason = reason;
        session.setState(TransferSession.State.DISCONNECTED);
    }
}
