/*
 * Receives the outcome of a protocol exchange: a failure with its reason, or completion.
 */
package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.transfer.TransferSession;

public interface ProtocolCallback {
    void onFailure(TransferSession.ErrorReason reason);
    void onComplete();
}
