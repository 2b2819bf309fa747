package com.pelvanor.filetransferapp.util;

import android.net.wifi.WifiConfiguration;
import android.os.Handler;

/**
 * Reservation for the pre-O tethering path. stop() puts tethering and Wi-Fi back the way they were
 * before startHotspot changed them.
 */
class HotspotSession extends HotspotManager.HotspotReservation {
    final boolean wasTetheringOn;
    final boolean restoreWifi;
    final HotspotManager outer;

    HotspotSession(HotspotManager outer, WifiConfiguration config, String pin,
                          boolean wasTetheringOn, boolean restoreWifi) {
        super(config, pin);
        this.outer = outer;
        this.wasTetheringOn = wasTetheringOn;
        this.restoreWifi = restoreWifi;
    }

    @Override
    public void stop() {
        Handler handler = outer.handler;
        final boolean wasTetheringOn = this.wasTetheringOn;
        final boolean restoreWifi = this.restoreWifi;
        // Restoring runs on the manager's work handler, so it never blocks the caller and is
        // queued in order with startHotspot work.
        handler.post(() -> {
            try {
                // Controllers that cannot toggle tethering throw here; Wi-Fi is still restored.
                outer.tethering.setEnabled(wasTetheringOn);
            } catch (UnsupportedOperationException ignore) {}
            if (restoreWifi) {
                outer.wifiManager.setWifiEnabled(true);
            }
            // Holds the work handler for 2 s, so the next queued task starts only after this
            // switch has had time to take effect.
            outer.sleep(2000);
        });
    }
}
