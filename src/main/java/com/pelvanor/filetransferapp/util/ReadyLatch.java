/*
 * One-shot gate between DefaultTetheringController.setEnabled and ReadyCallback. await blocks
 * until release stores the result, and success is read only after await returns.
 */
package com.pelvanor.filetransferapp.util;

class ReadyLatch {
    private boolean ready;
    boolean success;
    final DefaultTetheringController controller;

    ReadyLatch(DefaultTetheringController controller) {
        this.controller = controller;
    }

    final synchronized void await() {
        // The loop covers spurious wakeups. An interrupt is logged and waiting resumes, so await
        // ends only through release.
        while (!ready) {
            try {
                wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    final synchronized void release(boolean success) {
        this.success = success;
        ready = true;
        notifyAll();
    }
}
