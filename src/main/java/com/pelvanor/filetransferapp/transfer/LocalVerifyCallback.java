/*
 * Marks the local half of verification as done on the shared ConnectionGuard once the local info
 * has been sent, then lets the guard continue. Completion after an abort is ignored, and failures
 * go to guard.fail.
 */
package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.cache.ProtocolCallback;

class LocalVerifyCallback implements ProtocolCallback {
    final TransferSession session;
    final ConnectionGuard guard;

    LocalVerifyCallback(TransferSession session, ConnectionGuard guard) {
        this.session = session;
        this.guard = guard;
    }

    @Override
    public void onComplete() {
        if (!guard.aborted) {
            guard.localVerified = true;
            guard.onBothVerified();
        }
    }

    @Override
    public void onFailure(TransferSession.ErrorReason reason) {
        guard.fail(reason);
    }
}
