package com.pelvanor.filetransferapp.util.tethering;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

/**
 * Wi-Fi tethering through ConnectivityManager's hidden startTethering and stopTethering, reached
 * by reflection.
 */
public class TetheringHelper {
    private final ConnectivityManager connectivityManager;

    public TetheringHelper(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Starts Wi-Fi tethering, with the result on handler. A hidden member that can't be reached is
     * reported through onTetheringFailed.
     */
    public void startTethering(TetheringCallback callback, Handler handler) {
        ConnectivityManager.OnStartTetheringCallback result = new ConnectivityManager.OnStartTetheringCallback() {
            @Override
            public void onTetheringStarted() {
                callback.onTetheringStarted();
            }

            @Override
            public void onTetheringFailed() {
                callback.onTetheringFailed();
            }
        };
        try {
            ConnectivityManager.class.getMethod("startTethering", int.class, boolean.class,
                    ConnectivityManager.OnStartTetheringCallback.class, Handler.class)
                    .invoke(connectivityManager, ConnectivityManager.TETHERING_WIFI, false, result, handler);
        } catch (ReflectiveOperationException ex) {
            handler.post(callback::onTetheringFailed);
        }
    }

    /**
     * Stops Wi-Fi tethering. Does nothing when the hidden member can't be reached.
     */
    public void stopTethering() {
        try {
            ConnectivityManager.class.getMethod("stopTethering", int.class)
                    .invoke(connectivityManager, ConnectivityManager.TETHERING_WIFI);
        } catch (ReflectiveOperationException ex) {
            ex.printStackTrace();
        }
    }
}
