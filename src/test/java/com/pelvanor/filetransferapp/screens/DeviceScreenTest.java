package com.pelvanor.filetransferapp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.stubs.DeviceWifi;
import com.pelvanor.filetransferapp.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Jobs 7, 8, 9, 11 (DeviceScreen's part) and 13: two phones on DeviceScreen after a share of files */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWifi.class)
public class DeviceScreenTest {
    @Rule public Phones phones = new Phones();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final NotificationManager notifications = (NotificationManager) phones.app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Job 7: sent rows on the sender, received rows on the receiver, kept live until completed (and
     *  the notification's count at the end, job 13) */
    @Test
    public void bothPhonesListTheFilesUntilCompleted() throws Exception {
        File[] files = {file("photo.jpg", 200_000), file("song.mp3", 30_000), file("notes.txt", 10)};
        Phones.Phone sender = phones.hotspot(files), receiver = phones.join(sender);
        Phones.await(() -> completed(sender, 3) && completed(receiver, 3));
        for (Phones.Phone phone : new Phones.Phone[]{sender, receiver})
            for (int i = 0; i < 3; i++) {
                View row = row(phone, i);
                assertEquals(files[i].getName(), text(row, R.id.textView_name));
                assertEquals(FileUtils.formatSize(files[i].length()), text(row, R.id.textView_size));
                assertEquals(phones.app.getString(R.string.state_completed), text(row, R.id.textView_status));
                assertEquals(10000, ((ProgressBar) row.findViewById(R.id.progress_horizontal)).getProgress());
                assertEquals(phone == sender, row.findViewById(R.id.space_start).getVisibility() == View.VISIBLE);
            }
        Phones.await(() -> notification().equals(completedCount(3, 3)));
    }

    /** Job 8: the receiver cancels a running file by its row's button; both phones show it cancelled */
    @Test
    public void cancelButtonFailsTheRunningFileOnBothPhones() throws Exception {
        Phones.Phone sender = phones.hotspot(file("huge.bin", 1 << 30)), receiver = phones.join(sender);
        Phones.await(() -> status(receiver, 0).equals(phones.app.getString(R.string.state_running)));
        press(receiver, 0, R.id.imageButton_cancel);
        String cancelled = phones.app.getString(R.string.fail_reason_user_action);
        Phones.await(() -> status(sender, 0).equals(cancelled) && status(receiver, 0).equals(cancelled));
    }

    /** Job 9: a received picture opens in the phone's gallery through the FileProvider, an .apk in the
     *  installer, and a dialog says so while no app can open it */
    @Test
    public void openButtonViewsAReceivedPictureAndInstallsAnApk() throws Exception {
        Phones.Phone sender = phones.hotspot(file("photo.jpg", 5_000), file("game.apk", 7_000));
        Phones.Phone receiver = phones.join(sender);
        Phones.await(() -> completed(receiver, 2));
        press(receiver, 0, R.id.imageButton_file_open);
        assertEquals(phones.app.getString(R.string.cant_open_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        app("gallery", Intent.ACTION_VIEW, "image/*");
        app("installer", Intent.ACTION_INSTALL_PACKAGE, "application/vnd.android.package-archive");
        assertOpens(receiver, 0, Intent.ACTION_VIEW, "image/jpeg", 5_000);
        assertOpens(receiver, 1, Intent.ACTION_INSTALL_PACKAGE, "application/vnd.android.package-archive", 7_000);
    }

    /** Job 11: back on DeviceScreen asks first; No stays, Yes stops the service and leaves, and once
     *  it is gone the other phone's DeviceScreen shows the session ended (job 7) */
    @Test
    public void backAsksToDisconnectFirstThenTheOtherPhoneShowsDisconnected() throws Exception {
        Phones.Phone sender = phones.hotspot(file("photo.jpg", 5_000)), receiver = phones.join(sender);
        receiver.activity.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(receiver.shows(R.id.listView_transfers));
        assertNull(shadowOf(phones.app).getNextStoppedService());
        receiver.activity.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(new ComponentName(phones.app, BackService.class), shadowOf(phones.app).getNextStoppedService().getComponent());
        assertTrue(receiver.shows(R.id.imageButton_receive));
        assertFalse(sender.shows(R.id.textView_disconnected));
        phones.destroyService(receiver);
        Phones.await(() -> sender.shows(R.id.textView_disconnected));
        assertFalse(sender.shows(R.id.button_send_files));
        // a file shared into the app now, to this DeviceScreen, has nowhere to go (job 10)
        sender.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("more.txt", 10))));
        Phones.await(() -> sender.shows(R.id.textView_disconnected));
    }

    /** Job 13: the foreground notification shows the overall progress while the files go over, and
     *  at the end how many of them completed (here the sender cancels the big one by its row) */
    @Test
    public void notificationShowsTheOverallProgressThenTheCompletedCount() throws Exception {
        Phones.Phone sender = phones.hotspot(file("photo.jpg", 5_000), file("huge.bin", 1 << 30), file("notes.txt", 10));
        phones.join(sender);
        Phones.await(() -> notification().equals(phones.app.getString(R.string.text_overall_progress)));
        assertEquals(10000, shadowOf(notifications).getNotification(1).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        press(sender, 1, R.id.imageButton_cancel);
        Phones.await(() -> notification().equals(completedCount(2, 3)));
    }

    /** The text of the services' notification (both phones post theirs under the same id here) */
    private String notification() {
        return String.valueOf(shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String completedCount(int done, int total) {
        return phones.app.getString(R.string.text_transfers_completed) + ": " + done + "/" + total;
    }

    private void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(phones.app.getString(R.string.disconnect_confirm_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
    }

    /** An app on the phone whose activity takes the action on the type */
    private void app(String name, String action, String type) throws Exception {
        ComponentName activity = new ComponentName("com.example." + name, name);
        shadowOf(phones.app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(phones.app.getPackageManager()).addIntentFilterForActivity(activity, new IntentFilter(action, type));
    }

    /** The row's open button starts the action on the file, a content Uri of the app's FileProvider */
    private static void assertOpens(Phones.Phone phone, int i, String action, String type, long size) {
        press(phone, i, R.id.imageButton_file_open);
        Intent intent = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(type, intent.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        Uri uri = intent.getData();
        assertEquals("content://com.example.filetransferapp.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        try (Cursor file = phone.activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(size, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** Presses the button shown in the row */
    private static void press(Phones.Phone phone, int i, int button) {
        View view = row(phone, i).findViewById(button);
        assertTrue(view.isShown() && view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean completed(Phones.Phone phone, int count) {
        for (int i = 0; i < count; i++) if (!status(phone, i).equals(phones.app.getString(R.string.state_completed))) return false;
        return true;
    }

    private static View row(Phones.Phone phone, int i) {
        ListView list = phone.activity.findViewById(R.id.listView_transfers);
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private static String status(Phones.Phone phone, int i) {
        View row = row(phone, i);
        return row == null ? "" : text(row, R.id.textView_status);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A file of zeros (sparse, so a big one is cheap to make) */
    private File file(String name, int size) throws IOException {
        File file = tmp.newFile(name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }
}
