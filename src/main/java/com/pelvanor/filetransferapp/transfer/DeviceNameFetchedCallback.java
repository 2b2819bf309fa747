package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.cache.ProtocolCallback;

/*package-local*/ class DeviceNameFetchedCallback implements ProtocolCallback {

    final ConnectionGuard guard;
    final DeviceInfoExchange state;

    /*package-local*/ DeviceNameFetchedCallback(ConnectionGuard guard, DeviceInfoExchange state) {
        this.guard = guard;
        this.state = state;
    }

    @Override
    public void onComplete() {
        // Completion is checked right after this flag is set. Whichever of the two callbacks finishes
        // last triggers verification.
        if (!state.cancelled) {
            state.nameFetched = true;
            state.completeIfReady();
        }
    }

    @Override
    public void onFailure(TransferSession.ErrorReason reason) {
        // Either callback can abort. The shared state then cancels the other side too.
        state.abort(reason);
    }
}
