package com.pelvanor.filetransferapp.util;

import android.os.PowerManager;

/**
 * Keeps acquire and release paired, so repeated calls never stack holds on the lock, and a hold
 * that its timeout already ended is taken again by acquire and not released again. Not
 * synchronized.
 */
public class WakeLockHolder {
    private final PowerManager.WakeLock lock;
    private boolean held;

    public WakeLockHolder(PowerManager.WakeLock lock) {
        this.lock = lock;
    }

    public void release() {
        if (held) {
            if (lock.isHeld()) lock.release();
            held = false;
        }
    }

    public void acquire(long timeout) {
        if (!held || !lock.isHeld()) {
            lock.acquire(timeout);
            held = true;
        }
    }
}
