/*
 * Passes each received broadcast to a fixed array of listeners, in array order, on the thread that
 * delivers the broadcast.
 */
package com.pelvanor.filetransferapp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DispatchingReceiver extends BroadcastReceiver {
    public interface ReceiverListener {
        void handle(Context context, Intent intent);
    }

    private final ReceiverListener[] listeners;

    public DispatchingReceiver(ReceiverListener[] listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (ReceiverListener listener : listeners) {
            listener.handle(context, intent);
        }
    }
}
