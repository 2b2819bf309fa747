package com.pelvanor.filetransferapp.util;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Pre-O access point through WifiManager's hidden getWifiApConfiguration, setWifiApEnabled and
 * isWifiApEnabled, reached by reflection. Each throws UnsupportedOperationException when the hidden
 * method can't be reached.
 */
@SuppressWarnings("deprecation")
public class LegacyWifiConnector extends TetheringController {
    private final WifiManager wifiManager;

    public LegacyWifiConnector(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            return WifiManager.class.getMethod(name, types).invoke(wifiManager, args);
        } catch (ReflectiveOperationException ex) {
            throw new UnsupportedOperationException(ex);
        }
    }

    @Override
    public WifiConfiguration getConfiguration() {
        return (WifiConfiguration) invoke("getWifiApConfiguration", new Class<?>[0]);
    }

    @Override
    public boolean setEnabled(boolean value) {
        // A null configuration keeps the access point's saved one.
        return (Boolean) invoke("setWifiApEnabled", new Class<?>[]{WifiConfiguration.class,
                boolean.class}, null, value);
    }

    @Override
    public boolean isEnabled() {
        return (Boolean) invoke("isWifiApEnabled", new Class<?>[0]);
    }
}
