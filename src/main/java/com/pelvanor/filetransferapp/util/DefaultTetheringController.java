/*
 * Switches tethering through TetheringHelper and makes the asynchronous start look synchronous.
 * setEnabled(true) blocks the caller on a ReadyLatch until ReadyCallback releases it with the
 * result, delivered on the given handler. The configuration and state queries throw
 * UnsupportedOperationException, which HotspotManager and WifiEnabler catch.
 */
package com.pelvanor.filetransferapp.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Looper;

import com.pelvanor.filetransferapp.util.tethering.TetheringHelper;

@SuppressWarnings("deprecation")
public class DefaultTetheringController extends TetheringController {
    private final Handler handler;
    private final TetheringHelper helper;

    public DefaultTetheringController(Context context, Handler handler) {
        helper = new TetheringHelper(context);
        this.handler = handler;
    }

    @Override
    public WifiConfiguration getConfiguration() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean setEnabled(boolean value) {
        if (value) {
            // await blocks this thread until the callback runs on the handler, so a caller on the
            // main looper could block the very thread that delivers the result.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                throw new IllegalArgumentException("Cannot call this method on main thread");
            }
            ReadyLatch latch = new ReadyLatch(this);
            helper.startTethering(new ReadyCallback(this, latch), handler);
            latch.await();
            return latch.success;
        } else {
            // Stopping is reported as success without waiting for any confirmation.
            helper.stopTethering();
            return true;
        }
    }

    @Override
    public boolean isEnabled() {
        throw new UnsupportedOperationException();
    }
}
