package com.pelvanor.filetransferapp.util.tethering;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import java.lang.reflect.Proxy;

/**
 * Wi-Fi tethering through ConnectivityManager's hidden startTethering and stopTethering, reached
 * by reflection.
 */
public class TetheringHelper {
    // ConnectivityManager.TETHERING_WIFI
    private static final int TETHERING_WIFI = 0;
    private final ConnectivityManager connectivityManager;

    public TetheringHelper(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Starts Wi-Fi tethering, with the result on handler. The hidden OnStartTetheringCallback is an
     * abstract class, which a Proxy cannot stand in for; that, like a hidden member that can't be
     * reached, is reported through onTetheringFailed.
     */
    public void a(TetheringCallback callback, Handler handler) {
        try {
            Class<?> type = Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
            Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (self, method, args) -> {
                        if ("onTetheringStarted".equals(method.getName())) {
                            callback.onTetheringStarted();
                        } else if ("onTetheringFailed".equals(method.getName())) {
                            callback.onTetheringFailed();
                        }
                        return null;
                    });
            ConnectivityManager.class.getMethod("startTethering", int.class, boolean.class, type,
                    Handler.class).invoke(connectivityManager, TETHERING_WIFI, false, proxy, handler);
        } catch (ReflectiveOperationException | IllegalArgumentException ex) {
            handler.post(callback::onTetheringFailed);
        }
    }

    /**
     * Stops Wi-Fi tethering. Does nothing when the hidden member can't be reached.
     */
    public void a() {
        try {
            ConnectivityManager.class.getMethod("stopTethering", int.class)
                    .invoke(connectivityManager, TETHERING_WIFI);
        } catch (ReflectiveOperationException ex) {
            ex.printStackTrace();
        }
    }
}
