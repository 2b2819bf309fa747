package com.pelvanor.filetransferapp.util;

import android.net.wifi.WifiConfiguration;

/**
 * Callers also catch UnsupportedOperationException from setEnabled, so implementations may throw
 * it there too.
 */
@SuppressWarnings("deprecation")
public abstract class TetheringController {
    // May throw UnsupportedOperationException
    public abstract WifiConfiguration getConfiguration();

    // Enables/disables tethering and returns whether successful
    public abstract boolean setEnabled(boolean value);

    // May throw UnsupportedOperationException
    public abstract boolean isEnabled();
}
