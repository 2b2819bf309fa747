package com.pelvanor.filetransferapp.util;

import com.pelvanor.filetransferapp.util.tethering.TetheringCallback;

/**
 * Carries the controller and latch for one setEnabled(true) request, and releases the latch with
 * the tethering result.
 */
@SuppressWarnings("deprecation")
class ReadyCallback extends TetheringCallback {
    final ReadyLatch latch;
    final DefaultTetheringController controller;

    ReadyCallback(DefaultTetheringController controller, ReadyLatch latch) {
        this.controller = controller;
        this.latch = latch;
    }

    @Override
    public void onTetheringStarted() {
        latch.release(true);
    }

    @Override
    public void onTetheringFailed() {
        latch.release(false);
    }
}
