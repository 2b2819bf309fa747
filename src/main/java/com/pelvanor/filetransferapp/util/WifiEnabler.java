/*
 * Turns Wi-Fi on for a caller and hands back a task that undoes the change. enable runs on
 * workHandler, stops tethering first if it was on, and posts the task to the callback on
 * callbackHandler. The task is a NoopTask if Wi-Fi was already on, a ReenableWifiTask if switching
 * it on succeeded, and null if that failed. The task classes read this object's package-private
 * fields.
 */
package com.pelvanor.filetransferapp.util;

import android.net.wifi.WifiManager;
import android.os.Handler;

@SuppressWarnings("deprecation")
public class WifiEnabler {
    /**
     * A non-static inner class, so each subclass constructor supplies its enclosing WifiEnabler
     * through wifiEnabler.super().
     */
    public abstract class WifiEnableTask {
        public abstract void execute();
    }

    public interface WifiEnableCallback {
        void onResult(WifiEnableTask task);
    }

    final WifiManager wifiManager;
    final TetheringController tethering;
    final Handler workHandler;
    private final Handler callbackHandler;

    public WifiEnabler(WifiManager wifiManager, TetheringController tethering,
                       Handler workHandler, Handler callbackHandler) {
        this.tethering = tethering;
        this.wifiManager = wifiManager;
        this.workHandler = workHandler;
        this.callbackHandler = callbackHandler;
    }

    final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public void enable(WifiEnableCallback callback) {
        workHandler.post(() -> {
            WifiEnableTask task;
            if (!wifiManager.isWifiEnabled()) {
                boolean wasTetheringOn = false;
                //noinspection EmptyCatchBlock
                try {
                    // A controller that cannot report its state leaves wasTetheringOn false, so
                    // tethering is neither stopped here nor restored later.
                    wasTetheringOn = tethering.isEnabled();
                    if (wasTetheringOn) {
                        tethering.setEnabled(false);
                    }
                } catch (UnsupportedOperationException ignore) {}
                boolean success = wifiManager.setWifiEnabled(true);
                if (success) {
                    sleep(2000);
                } else if (wasTetheringOn) {
                    // No task is returned to undo the switch, so tethering is put back here.
                    tethering.setEnabled(true);
                }
                task = success ? new ReenableWifiTask(this, wasTetheringOn) : null;
            } else {
                task = new NoopTask(this);
            }
            callbackHandler.post(() -> {
                if (callback != null) {
                    callback.onResult(task);
                }
            });
        });
    }
}
