/*
 * Reservation for the tethering path of HotspotManager. stop posts to the manager's work handler,
 * restores the tethering state seen before start, and turns Wi-Fi back on if start had switched it
 * off. It then sleeps two seconds on that handler, so work queued after it waits that long.
 */
package com.pelvanor.filetransferapp.util;

import android.net.wifi.WifiConfiguration;

class HotspotSession extends HotspotManager.HotspotReservation {
    final boolean wasTetheringOn;
    final boolean restoreWifi;
    final HotspotManager manager;

    HotspotSession(HotspotManager manager, WifiConfiguration config, String pin,
                          boolean wasTetheringOn, boolean restoreWifi) {
        super(config, pin);
        this.manager = manager;
        this.wasTetheringOn = wasTetheringOn;
        this.restoreWifi = restoreWifi;
    }

    @Override
    public void stop() {
        manager.handler.post(() -> {
            try {
                manager.tethering.setEnabled(wasTetheringOn);
            } catch (UnsupportedOperationException ignore) {}
            if (restoreWifi) {
                manager.wifiManager.setWifiEnabled(true);
            }
            manager.sleep(2000);
        });
    }
}
