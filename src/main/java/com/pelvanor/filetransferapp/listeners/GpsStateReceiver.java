/*
 * Broadcast receiver that turns provider-change broadcasts into GPS on/off callbacks. It records
 * the GPS state at construction. On each PROVIDERS_CHANGED broadcast it rechecks the state and
 * calls the listener only when the value has flipped, so broadcasts caused by other providers are
 * filtered out.
 */
package com.pelvanor.filetransferapp.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public class GpsStateReceiver extends BroadcastReceiver {
    private final OnGpsStateListener listener;
    private boolean gpsEnabled;

    public GpsStateReceiver(OnGpsStateListener listener, Context context) {
        this.listener = listener;
        // Initial baseline. Without it, the first broadcast would be compared against false and
        // could report a change that did not happen.
        this.gpsEnabled =  isGpsEnabled(context);
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS disabled.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            boolean gpsEnabled = isGpsEnabled(context);
            if (this.gpsEnabled != gpsEnabled) {
                this.gpsEnabled = gpsEnabled;
                if (listener != null) {
                    listener.onGpsStateChanged(gpsEnabled);
                }
            }
        }
    }

    public interface OnGpsStateListener {
        void onGpsStateChanged(boolean enabled);
    }
}
