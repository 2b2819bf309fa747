/*
 * Receives the platform's local-only hotspot events for one start request and relays them to the
 * listener through its handler. A failure caused by an incompatible mode triggers a forced
 * restart: tethering is turned off once, then the hotspot is requested again after 2 s, up to five
 * times. The retry count and the saved Wi-Fi state are read later by ActiveHotspot.stop to undo
 * those changes.
 */
package com.pelvanor.filetransferapp.util;

import android.net.wifi.WifiManager;
import android.os.Handler;

class LocalHotspotCallback extends WifiManager.LocalOnlyHotspotCallback {
    final HotspotManager hotspot;
    final HotspotManager.HotspotCallback listener;
    final String pin;
    final boolean wifiWasEnabled;
    final Handler handler;
    /**
     * Counts restart attempts; once above zero, failures of any reason keep retrying until the
     * count reaches 5, and after that the last reason is reported.
     */
    int retries = 0;

    LocalHotspotCallback(HotspotManager hotspot, HotspotManager.HotspotCallback listener, String pin, boolean wifiWasEnabled, Handler handler) {
        this.hotspot = hotspot;
        this.listener = listener;
        this.pin = pin;
        this.wifiWasEnabled = wifiWasEnabled;
        this.handler = handler;
    }

    @Override
    public void onFailed(int reason) {
        // The first failure with ERROR_INCOMPATIBLE_MODE at zero retries disables tethering; later
        // failures retry without disabling again. If tethering could not be disabled, control
        // falls through to reporting the error.
        if ((reason == WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE
                || retries > 0) && retries < 5) {
            boolean disabled = true;
            // Forcefully restart hotspot.
            if (retries <= 0) {
                // Disable hotspot.
                try {
                    disabled = hotspot.tethering.setEnabled(false);
                } catch (UnsupportedOperationException e) {
                    disabled = false;
                }
            }
            if (disabled) {
                // Wait for 2 seconds.
                try {
                    // Blocks the calling thread for the 2 s pause.
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
                ++retries;
                // Try again
                try {
                    // Passes this same callback, so the retry count carries over to the next
                    // outcome.
                    hotspot.wifiManager.startLocalOnlyHotspot(this, hotspot.handler);
                } catch (SecurityException e) {
                    handler.post(() -> {
                        if (listener != null)
                            listener.onFailed(HotspotManager.HotspotError.SECURITY_EXCEPTION);
                        if (wifiWasEnabled) {
                            // Re-enable wi-fi.
                            hotspot.handler.post(() -> hotspot.wifiManager.setWifiEnabled(true));
                        }
                    });
                }
                return;
            }
        }
        handler.post(() -> {
            if (listener != null)
                listener.onFailed(hotspot.errorFor(reason));
            if (wifiWasEnabled) {
                // Re-enable wi-fi.
                hotspot.handler.post(() -> hotspot.wifiManager.setWifiEnabled(true));
            }
        });
    }

    @Override
    public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
        // Wait for 2 seconds.
        hotspot.sleep(2000);
        // The reservation is wrapped and delivered only when a listener exists.
        if (listener != null) {
            // pin is passed on to the reservation's QR code.
            ActiveHotspot active = new ActiveHotspot(this, reservation.getWifiConfiguration(), pin, reservation);
            handler.post(() -> listener.onStarted(active));
        }
    }

    @Override
    public void onStopped() {
        handler.post(() -> {
            if (listener != null)
                listener.onStopped();
        });
    }
}
