/*
 * Robolectric tests of how files shared into the app reach ContainerScreen's list. phone() writes
 * three small files, registers the media store provider, grants both permissions and makes
 * BackService unbindable. open() passes each intent through SplashActivity to MainActivity, either
 * a new one or one that is already running. assertShared() then compares the paths of the screen's
 * TransferItems with the files expected. Shares that name a missing file or give no file path add
 * nothing, and the screen still opens.
 */
package com.pelvanor.filetransferapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.screens.ContainerScreen;
import com.pelvanor.filetransferapp.screens.StartScreen;
import com.pelvanor.filetransferapp.stubs.DeviceMediaStore;
import com.pelvanor.filetransferapp.transfer.TransferItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Job 10: another app's SEND / SEND_MULTIPLE of files opens the sender's screen with them */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * The picture lives under DCIM/Camera, while a and b are plain downloads shared by file Uri.
     */
    private final File picture = new File(storage, "DCIM/Camera/beach.jpg"), a = new File(storage, "Download/a.txt"),
            b = new File(storage, "Download/b.txt");

    @Before
    public void phone() throws IOException {
        for (File f : new File[]{picture, a, b}) {
            f.getParentFile().mkdirs();
            // Each file holds its own name as bytes, so none of them is empty.
            Files.write(f.toPath(), f.getName().getBytes());
        }
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        // Granted up front, so SplashActivity goes on to MainActivity rather than asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // ContainerScreen starts BackService; here only the screen and its data are looked at
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BackService.class));
    }

    @Test
    public void sharedFilesOpenTheSendersScreenWithThem() throws Exception {
        Uri gallery; // the picture's row in the media store, as a gallery shares it
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            // Only one image file exists, so the first image row is the picture's.
            row.moveToFirst();
            // Builds the picture's content Uri from that row's id, as a gallery app would share
            // it.
            gallery = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
        }
        assertShared(open(null, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, gallery)), picture);
        // gone.txt is never created, so the expected result, which has only a and b, shows that a
        // missing file is dropped while the others are kept.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(new File(storage, "gone.txt")),
                Uri.fromFile(b)));
        assertShared(open(null, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)), a, b);
    }

    /** Plain text with no stream, a multiple share without its list and another app's file-sharing
     *  provider's Uri (no '_data' column) give no file: the sender's screen opens with none */
    @Test
    public void sharesThatGiveNoFileOpenTheSendersScreenWithNone() throws Exception {
        // A text share without EXTRA_STREAM carries no file.
        assertShared(open(null, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")));
        // SEND_MULTIPLE without an EXTRA_STREAM list.
        assertShared(open(null, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")));
        // Registers SharingProvider under the authority of the Uri below.
        Robolectric.setupContentProvider(SharingProvider.class, "org.example.share");
        Uri provided = Uri.parse("content://org.example.share/a.txt");
        // The provider gives only a display name, so no file path can be found and the list is
        // empty.
        assertShared(open(null, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, provided)));
    }

    @Test
    public void aShareWhileTheAppRunsGoesToTheTopScreen() throws Exception {
        // A plain launcher start; the start screen is then on top.
        ActivityController<MainActivity> running = open(null, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(running.get().getCurrentScreen() instanceof StartScreen);
        // The same running controller receives the share, and its top screen becomes the sender's
        // screen with a.
        assertShared(open(running, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a))), a);
    }

    /** Another app's file-sharing provider: it gives a shared file's name, and no '_data' column */
    public static class SharingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single DISPLAY_NAME column, with no '_data' column.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }
        /**
         * The remaining methods do nothing; the tests only query.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Hands the intent to SplashActivity as Android does, lets the logo time pass and follows it to
     * MainActivity: a new one, or the running one given the new intent as its launch mode asks
     */
    private ActivityController<MainActivity> open(ActivityController<MainActivity> running, Intent intent)
            throws Exception {
        // setClass aims the intent at SplashActivity and keeps its action, type and extras;
        // setup() runs create, start and resume.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent.setClass(app, SplashActivity.class))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Takes the intent that the splash recorded when it started MainActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        if (running == null) running = Robolectric.buildActivity(MainActivity.class, next).setup();
        else {
            // A singleTask launch mode is why Android gives the new intent to the running activity
            // instead of creating another one.
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                    app.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode);
            // Delivers the intent through onNewIntent of the running activity.
            running.newIntent(next);
        }
        // One more second so that screen changes posted after the intent can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return running;
    }

    private static void assertShared(ActivityController<MainActivity> main, File... files) {
        assertTrue(main.get().getCurrentScreen() instanceof ContainerScreen);
        Set<String> shared = new HashSet<>();
        // Merges the items of every collection in the tag into one set.
        for (Collection<?> items : (Collection<?>[]) main.get().getCurrentScreen().getTag()) {
            for (Object item : items) shared.add(((TransferItem) item).getPath());
        }
        Set<String> expected = new HashSet<>();
        for (File f : files) expected.add(f.getPath());
        // Compared as sets, so order does not count; with no files given, the screen must hold
        // nothing.
        assertEquals(expected, shared);
    }
}
