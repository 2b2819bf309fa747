package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.cache.ProtocolCallback;

/*package-local*/ class ExitCallback implements ProtocolCallback {

    final ConnectionGuard guard;
    final TransitionState state;

    /*package-local*/ ExitCallback(ConnectionGuard guard, TransitionState state) {
        this.guard = guard;
        this.state = state;
    }

    @Override
    public void onComplete() {
        // Completion is checked right after this flag is set. Whichever of enter and exit finishes
        // last triggers verification.
        if (!state.cancelled) {
            state.exitDone = true;
            state.completeIfReady();
        }
    }

    @Override
    public void onFailure(TransferSession.ErrorReason reason) {
        // Either callback can abort. The shared state then cancels the other side too.
        state.abort(reason);
    }
}
