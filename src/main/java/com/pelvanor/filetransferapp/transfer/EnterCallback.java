package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.cache.ProtocolCallback;

/*package-local*/ class EnterCallback implements ProtocolCallback {

    final ConnectionGuard guard;
    final TransitionState state;

    /*package-local*/ EnterCallback(ConnectionGuard guard, TransitionState state) {
        this.guard = guard;
        this.state = state;
    }

    @Override
    public void onComplete() {
        // A completion that arrives after an abort is ignored, so a cancelled transition never
        // reaches VERIFIED.
        if (!state.cancelled) {
            state.enterDone = true;
            state.completeIfReady();
        }
    }

    @Override
    public void onFailure(TransferSession.ErrorReason reason) {
        // abort ignores repeats, so only the first failure is recorded.
        state.abort(reason);
    }

}
