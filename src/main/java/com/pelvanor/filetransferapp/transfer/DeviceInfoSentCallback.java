package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.cache.ProtocolCallback;

/*package-local*/ class DeviceInfoSentCallback implements ProtocolCallback {

    final ConnectionGuard guard;
    final DeviceInfoExchange state;

    /*package-local*/ DeviceInfoSentCallback(ConnectionGuard guard, DeviceInfoExchange state) {
        this.guard = guard;
        this.state = state;
    }

    @Override
    public void onComplete() {
        // A completion that arrives after an abort is ignored, so a cancelled exchange never
        // reaches VERIFIED.
        if (!state.cancelled) {
            state.infoSent = true;
            state.completeIfReady();
        }
    }

    @Override
    public void onFailure(TransferSession.ErrorReason reason) {
        // abort ignores repeats, so only the first failure is recorded.
        state.abort(reason);
    }

}
