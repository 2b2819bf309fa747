/*
 * Ends a receiving-side PIN check after the mismatch code has been sent to the peer: whatever the
 * outcome, the connection is closed, a reason is recorded and the session is set to DISCONNECTED.
 */
package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.cache.ProtocolCallback;

class AuthFailureCallback implements ProtocolCallback {
    final ChallengeCallback challenge;

    AuthFailureCallback(ChallengeCallback challenge) {
        this.challenge = challenge;
    }

    @Override
    public void onComplete() {
        challenge.session.closeConnection();
        // The send itself worked, so the reason reflects the wrong PIN rather than a transport
        // error.
        challenge.session.errorReason = TransferSession.ErrorReason.AUTHENTICATION_FAILED;
        challenge.session.setState(TransferSession.State.DISCONNECTED);
    }

    @Override
    public void onFailure(TransferSession.ErrorReason reason) {
        challenge.session.closeConnection();
        challenge.session.errorReason = reason;
        challenge.session.setState(TransferSession.State.DISCONNECTED);
    }
}
