/*
 * Finishes a receiving-side PIN check after the acceptance code has been sent. The session becomes
 * AUTHENTICATED and the receiver starts reading, while a failed send closes the connection with
 * the reported reason.
 */
package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.cache.ProtocolCallback;

class AuthSuccessCallback implements ProtocolCallback {
    final ChallengeCallback challenge;

    AuthSuccessCallback(ChallengeCallback challenge) {
        this.challenge = challenge;
    }

    @Override
    public void onComplete() {
        challenge.session.setState(TransferSession.State.AUTHENTICATED);
        challenge.session.receiver.startReceiving();
    }

    @Override
    public void onFailure(TransferSession.ErrorReason reason) {
        challenge.session.closeConnection();
        challenge.session.errorReason = reason;
        challenge.session.setState(TransferSession.State.DISCONNECTED);
    }
}
