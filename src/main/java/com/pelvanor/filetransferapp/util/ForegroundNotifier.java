/*
 * Manages a Service's single foreground notification, id 1. createChannel registers the channel on
 * Android O and later. startForegroundNotification moves the service to the foreground and sets
 * the foreground flag. The status and progress methods then rewrite one shared builder and reissue
 * the notification. After endForeground clears the flag, updates are dropped, but the notification
 * is not removed and foreground mode is not left. All builder access is synchronized on this
 * object.
 */
package com.pelvanor.filetransferapp.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.activities.MainActivity;

public class ForegroundNotifier {
    private final Service service;
    private final NotificationCompat.Builder builder;
    private final NotificationManagerCompat notificationManager;
    /**
     * Set by startForegroundNotification and cleared by endForeground; showStatusText and
     * updateProgress do nothing while it is false.
     */
    private boolean foreground;
    /**
     * Uptime in milliseconds of the last progress notification, used to limit progress updates to
     * one per second.
     */
    private long lastUpdate = 0L;

    public ForegroundNotifier(Service service) {
        notificationManager = NotificationManagerCompat.from(service);
        builder = new NotificationCompat.Builder(service, "com.sampledev.filetransferapp");
        this.service = service;
    }

    public synchronized void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = service.getString(R.string.notification_channel_name);
            String description = service.getString(R.string.notification_channel_description);
            NotificationChannel channel = new NotificationChannel("com.sampledev.filetransferapp",
                    name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            NotificationManager manager = service.getSystemService(
                    NotificationManager.class);
            if (manager != null)
                manager.createNotificationChannel(channel);
        }
    }

    public synchronized void showStatus(int statusRes) {
        showStatusText(service.getString(statusRes));
    }

    public void updateProgress(long progress, long size, int statusRes) {
        synchronized(this) {
            if (foreground) {
                long time = SystemClock.uptimeMillis();
                // Drops updates within one second of the last one. With lastUpdate at 0, the first
                // call goes through once uptime exceeds 1000 ms.
                if (lastUpdate + 1000 < time) {
                    lastUpdate = time;
                    // Scales to a 0 to 10000 range for finer steps than whole percent; progress 3
                    // of size 8 gives 30000 / 8 = 3750.
                    int percent = (int) ((double) progress * 10000 / size);
                    builder.setProgress(10000, percent, false);
                    builder.setContentText(service.getString(statusRes));
                    notificationManager.notify(1, builder.build());
                }
            }
        }
    }

    public synchronized void showStatusText(String status) {
        if (foreground) {
            // A max of zero with indeterminate false removes any progress bar left by
            // updateProgress.
            builder.setProgress(0, 0, false);
            builder.setContentText(status);
            notificationManager.notify(1, builder.build());
        }
    }

    public synchronized void endForeground() {
        foreground = false;
    }

    public synchronized void startForegroundNotification() {
        Intent notificationIntent = new Intent(service, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(service,
                0, notificationIntent, 0);
        builder.setSmallIcon(R.drawable.icon_small);
        builder.setContentTitle(service.getString(R.string.app_name));
        builder.setContentText(service.getString(R.string.running));
        builder.setPriority(0);
        builder.setContentIntent(pendingIntent);
        // Uses the same id 1 that the update methods notify with, so their notifications replace
        // this one.
        service.startForeground(1, builder.build());
        foreground = true;
    }
}
