/*
 * Handles the peer's verdict on the PIN on the sending side, once the receiver has fetched it. The
 * accepting code moves the session to AUTHENTICATED and starts receiving. Any other code closes
 * the connection with AUTHENTICATION_FAILED, and a failed fetch closes it with the reported
 * reason.
 */
package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.cache.ProtocolCallback;

class AuthResultCallback implements ProtocolCallback {
    final AuthStartCallback startCallback;

    AuthResultCallback(AuthStartCallback startCallback) {
        this.startCallback = startCallback;
    }

    @Override
    public void onComplete() {
        // 74 means the peer accepted the PIN
        if (startCallback.session.receiver.getAuthResult() == 74) {
            startCallback.session.setState(TransferSession.State.AUTHENTICATED);
            // This runs only after setState has already notified the service of AUTHENTICATED.
            startCallback.session.receiver.startReceiving();

        } else {
            startCallback.session.closeConnection();
            startCallback.session.errorReason = TransferSession.ErrorReason.AUTHENTICATION_FAILED;
            startCallback.session.setState(TransferSession.State.DISCONNECTED);
        }
    }

    @Override
    public void onFailure(TransferSession.ErrorReason reason) {
        startCallback.session.closeConnection();
        startCallback.session.errorReason = reason;
        startCallback.session.setState(TransferSession.State.DISCONNECTED);
    }
}
