/*
 * Starts a Wi-Fi hotspot on a work handler and reports the result through HotspotCallback on a
 * callback handler. On Android O and later it turns Wi-Fi off and requests a local-only hotspot,
 * handing the outcome to LocalHotspotCallback. On older versions it turns Wi-Fi off, switches
 * tethering on through the TetheringController, and wraps the configuration in a HotspotSession
 * whose stop restores the earlier state. errorCodes turns platform error codes into HotspotError.
 * The package-private fields and helpers are shared with HotspotSession and the callback class.
 */
package com.pelvanor.filetransferapp.util;

import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import java.util.TreeMap;

@SuppressWarnings("deprecation")
public class HotspotManager {
    public enum HotspotError {
        GENERIC,
        INCOMPATIBLE_MODE,
        NO_CHANNEL,
        TETHERING_DISALLOWED,
        SECURITY_EXCEPTION
    }

    public interface HotspotCallback {
        void onStarted(HotspotReservation reservation);
        void onStopped();
        void onFailed(HotspotError error);
    }

    public static abstract class HotspotReservation {
        private final WifiConfiguration config;
        private final Bitmap qrCode;

        HotspotReservation(WifiConfiguration config, String pin) {
            this.config = config;
            // The QR bitmap is built once here and is null if WifiQr fails to encode.
            qrCode = WifiQr.createQrCode(config, pin);
        }

        public abstract void stop();

        public Bitmap getQrCode() {
            return qrCode;
        }

        public WifiConfiguration getConfig() {
            return config;
        }
    }

    /**
     * Filled only on API 26 and later; errorFor returns null for any code not in the map, so on
     * older versions every lookup is null.
     */
    private final TreeMap<Integer, HotspotError> errorCodes = new TreeMap<>();
    final WifiManager wifiManager;
    final Handler handler;
    final TetheringController tethering;

    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            errorCodes.put(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC, HotspotError.GENERIC);
            errorCodes.put(WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE,
                    HotspotError.INCOMPATIBLE_MODE);
            errorCodes.put(WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL,
                    HotspotError.NO_CHANNEL);
            errorCodes.put(WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED,
                    HotspotError.TETHERING_DISALLOWED);
        }
    }

    public HotspotManager(WifiManager wifiManager, TetheringController tethering, Handler handler) {
        this.wifiManager = wifiManager;
        this.tethering = tethering;
        this.handler = handler;
    }

    HotspotError errorFor(int errorCode) {
        return errorCodes.get(errorCode);
    }

    /**
     * An interrupt is logged and swallowed, so the sleep simply ends early and the thread's
     * interrupt flag stays cleared.
     */
    void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public void startHotspot(String pin, HotspotCallback callback,
                             Handler callbackHandler) {
        // new Handler() binds to the calling thread's Looper, so a caller passing null must be on
        // a looper thread and receives results there.
        if (callbackHandler == null) {
            callbackHandler = new Handler();
        }
        final Handler finalCallbackHandler = callbackHandler;
        handler.post(() -> {
            boolean wifiEnabled = wifiManager.isWifiEnabled();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (wifiEnabled) {
                    // wifiEnabled records the state before this switch, so every failure path
                    // below can turn Wi-Fi back on.
                    wifiManager.setWifiEnabled(false);
                }
                try {
                    wifiManager.startLocalOnlyHotspot(new LocalHotspotCallback(this,
                            callback, pin, wifiEnabled, finalCallbackHandler), handler);
                } catch (SecurityException ex) {
                    // The failure is reported on the callback handler, while re-enabling Wi-Fi is
                    // posted back to the work handler where the other WifiManager calls run.
                    finalCallbackHandler.post(() -> {
                        if (callback != null) {
                            callback.onFailed(HotspotError.SECURITY_EXCEPTION);
                        }
                        if (wifiEnabled) {
                            handler.post(() -> wifiManager.setWifiEnabled(true));
                        }
                    });
                }
            } else {
                try {
                    // Queried before Wi-Fi is switched off, so an UnsupportedOperationException
                    // here goes straight to the TETHERING_DISALLOWED branch.
                    boolean wasTetheringOn = tethering.isEnabled();
                    if (wifiEnabled) {
                        wifiManager.setWifiEnabled(false);
                    }
                    if (tethering.setEnabled(true)) {
                        // Waits two seconds after tethering reports success before reading the
                        // configuration.
                        sleep(2000);
                        if (callback != null) {
                            // An UnsupportedOperationException here also ends in the
                            // TETHERING_DISALLOWED branch below, once tethering is put back.
                            WifiConfiguration config;
                            try {
                                config = tethering.getConfiguration();
                            } catch (UnsupportedOperationException ex) {
                                tethering.setEnabled(wasTetheringOn);
                                throw ex;
                            }
                            // The session keeps wasTetheringOn and wifiEnabled so that its stop
                            // can put both back as they were.
                            HotspotReservation reservation = new HotspotSession(this, config,
                                    pin, wasTetheringOn, wifiEnabled);
                            finalCallbackHandler.post(() -> callback.onStarted(reservation));
                        }
                    } else {
                        if (callback != null) {
                            finalCallbackHandler.post(() -> callback.onFailed(HotspotError.GENERIC));
                        }
                        if (wifiEnabled) {
                            wifiManager.setWifiEnabled(true);
                        }
                    }
                } catch (UnsupportedOperationException ex) {
                    if (callback != null) {
                        finalCallbackHandler.post(() -> callback.onFailed(HotspotError.TETHERING_DISALLOWED));
                    }
                    if (wifiEnabled) {
                        wifiManager.setWifiEnabled(true);
                    }
                }
            }
        });
    }
}
