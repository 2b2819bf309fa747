/*
 * Wraps a started local-only hotspot reservation together with the callback that obtained it, so
 * that stopping it closes the reservation and undoes what that callback changed. The undo steps
 * are posted in order to the hotspot manager's handler.
 */
package com.pelvanor.filetransferapp.util;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

class ActiveHotspot extends HotspotManager.HotspotReservation  {
    final WifiManager.LocalOnlyHotspotReservation reservation;
    final LocalHotspotCallback owner;

    ActiveHotspot(LocalHotspotCallback owner, WifiConfiguration
            config, String pin, WifiManager.LocalOnlyHotspotReservation reservation) {
        super(config, pin);
        this.owner = owner;
        this.reservation = reservation;
    }

    @Override
    public void stop() {
        reservation.close();
        // A retry count above zero means onFailed switched tethering off before restarting, so
        // stop turns it back on; the final queued sleep delays later work on that handler by 2 s.
        if (owner.retries > 0) {
            // Re-enable hotspot
            owner.hotspot.handler.post(() -> {
                try {
                    owner.hotspot.tethering.setEnabled(true);
                } catch (UnsupportedOperationException ignored) {
                }
            });
        }
        if (owner.wifiWasEnabled) {
            // Re-enable wi-fi.
            owner.hotspot.handler.post(() -> owner.hotspot.wifiManager.setWifiEnabled(true));
        }
        // Delay further actions
        owner.hotspot.handler.post(() -> owner.hotspot.sleep(2000));
    }
}
