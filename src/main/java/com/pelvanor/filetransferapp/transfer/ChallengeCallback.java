/*
 * Checks the PIN on the receiving side once the receiver has fetched the one the peer sent. That
 * PIN is compared with the locally entered pin, and a result code goes back to the peer: 74 on a
 * match and 49 otherwise, each with its own follow-up callback.
 */
package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.cache.ProtocolCallback;
import com.pelvanor.filetransferapp.cache.SendSession;

class ChallengeCallback implements ProtocolCallback {
    final TransferSession session;
    final int pin;

    ChallengeCallback(TransferSession session, int pin) {
        this.session = session;
        this.pin = pin;
    }

    @Override
    public void onComplete() {
        int authPin = session.receiver.getAuthPin();
        SendSession sender;
        int command;
        ProtocolCallback callback;
        if (pin == authPin) {
            // pin is correct
            sender = session.sender;
            command = 74;
            callback = new AuthSuccessCallback(this);
        } else {
            // pin was not right
            sender = session.sender;
            command = 49;
            callback = new AuthFailureCallback(this);
        }
        // 74 is the only value AuthResultCallback accepts, so only a matching PIN lets the sending
        // side reach AUTHENTICATED.
        sender.sendAuthResult(command, callback);
    }

    @Override
    public void onFailure(TransferSession.ErrorReason reason) {
        session.closeConnection();
        session.errorReason = reason;
        session.setState(TransferSession.State.DISCONNECTED);
    }
}
