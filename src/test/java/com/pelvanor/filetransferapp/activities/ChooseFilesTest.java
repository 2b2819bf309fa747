/*
 * Robolectric tests of the chooser opened by the start screen's send button, and of what it hands
 * on when Next is pressed. Before each test, phone() creates small sparse files under external
 * storage, registers a media store provider, installs two apps with 5000-byte .apk files and
 * launches MainActivity through Launcher with storage and location permissions. The tests find
 * views by their exact text through await(), which walks the shown view tree and idles the main
 * looper until a match appears or 20 seconds of wall time pass. The chosen items are read back
 * from the current screen's tag, an array of collections of TransferItem, and compared by path as
 * a set.
 */
package com.pelvanor.filetransferapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.screens.ContainerScreen;
import com.pelvanor.filetransferapp.screens.DeviceScreen;
import com.pelvanor.filetransferapp.stubs.DeviceMediaStore;
import com.pelvanor.filetransferapp.stubs.Launcher;
import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.transfer.TransferSession;
import com.pelvanor.filetransferapp.transfer.TransferTask;
import com.pelvanor.filetransferapp.util.AppSettings;
import com.pelvanor.filetransferapp.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp") // every row in view
public class ChooseFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's external storage directory, the root whose folders the Files tab lists.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private MainActivity main;
    /**
     * Set only by the session test, so stopService() leaves it alone when it is null.
     */
    private ServiceController<BackService> service;

    /** Two pictures in two albums, two songs, a video, a folder of files and two installed apps */
    @Before
    public void phone() throws IOException {
        // Each path becomes a 1000-byte file, so Documents, holding a.txt and b.txt, totals 2000
        // bytes, the size checked later.
        for (String f : new String[]{"DCIM/Camera/beach.jpg", "Pictures/Screenshots/shot.png",
                "Music/Road Trip/song1.mp3", "Music/Road Trip/song2.mp3", "Movies/Holiday/clip.mp4",
                "Documents/a.txt", "Documents/b.txt"}) {
            file(new File(storage, f), 1000);
        }
        // Registers DeviceMediaStore under authority "media", the one MediaStore content URIs use,
        // so queries for albums, pictures, songs and videos reach it.
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        for (String label : new String[]{"Maps", "Notes"}) install(label);
        // The cast holds because both permissions are granted; SplashActivityTest shows that this
        // leads on to MainActivity.
        main = (MainActivity) Launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopService() {
        // Runs the service's onDestroy so that the instance created by the session test does not
        // carry into the next test.
        if (service != null) service.destroy();
    }

    @Test
    public void chosenItemsOfThreeTabsAndAnAlbumGoToTheSendersScreen() {
        // ContainerScreen starts BackService; here only the screen and its data are looked at
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BackService.class));
        // The send button opens the chooser with its tabs.
        main.findViewById(R.id.imageButton_send).performClick();
        // Each tab lists what the phone has: apps, albums (opened: their items), folders
        for (String album : new String[]{"Camera", "Screenshots", "Road Trip", "Holiday"}) {
            ((View) await(album).getParent()).performClick();
        }
        // Two apps, four media items from the opened albums and the five top-level folders made in
        // phone(); await fails the test if any one of them never shows.
        for (String item : new String[]{"Maps", "Notes", "beach.jpg", "shot.png", "song1.mp3",
                "song2.mp3", "clip.mp4", "DCIM", "Documents", "Movies", "Music", "Pictures"}) {
            await(item);
        }
        // Files browses into a folder and back up
        row("Documents").performClick();
        await("b.txt");
        // Returns to the storage root so the Documents row is shown again.
        main.findViewById(R.id.imageButton_up).performClick();
        // A folder's size link shows the size of its files
        row("Documents").findViewById(R.id.loadableTextView_size).performClick();
        // The size of 2 files × 1000 bytes = 2000, in the same format the screen uses.
        await(FileUtils.formatSize(2000));

        ((View) await("Maps").getParent()).performClick();
        ((View) await("beach.jpg").getParent()).performClick();
        // A folder is selected by its checkbox, since its row click browses; on the album below,
        // the checkbox selects the whole album.
        row("Documents").findViewById(R.id.checkBox).performClick();
        ((View) await("Road Trip").getParent()).findViewById(R.id.checkBox).performClick();
        // 5 = Maps + beach.jpg + the Documents folder + the 2 songs of Road Trip.
        await(main.getString(R.string.selected, 5));

        main.findViewById(R.id.button_next).performClick();
        // Next switches screens through the looper, so the test idles until ContainerScreen is on
        // top.
        until(() -> main.getCurrentScreen() instanceof ContainerScreen);
        Set<String> sent = new HashSet<>();
        // The items of all tabs are merged into one set, so neither their order nor their tab
        // matters to the assertion.
        for (Collection<?> tab : (Collection<?>[]) main.getCurrentScreen().getTag()) {
            for (Object item : tab) sent.add(((TransferItem) item).getPath());
        }
        // An app is sent as the .apk made by install(), a checked folder as the folder's own path,
        // and an album as the path of each of its files.
        assertEquals(new HashSet<>(Arrays.asList(new File(app.getDir("app", 0), "Maps.apk").getPath(),
                new File(storage, "DCIM/Camera/beach.jpg").getPath(),
                new File(storage, "Music/Road Trip/song1.mp3").getPath(),
                new File(storage, "Music/Road Trip/song2.mp3").getPath(),
                new File(storage, "Documents").getPath())), sent);
    }

    /** A pictures list grown wider, so more columns fit, rebuilds the rows it recycles */
    @Test
    public void aWiderListStillShowsTheAlbumsItems() {
        main.findViewById(R.id.imageButton_send).performClick();
        View album = (View) await("Camera").getParent();
        album.performClick();
        await("beach.jpg");
        // The album row's parent is the list that holds the album rows.
        View list = (View) album.getParent();
        // Doubling the width lets the list fit more columns, so its recycled rows have to be built
        // again.
        list.getLayoutParams().width = list.getWidth() * 2;
        list.requestLayout();
        idle(); // laid out again, now in more columns
        // The album's item must still be shown once the list is laid out in more columns.
        await("beach.jpg");
    }

    @Test
    public void deviceScreensSendButtonQueuesTheChoiceToItsSession() throws Exception {
        // A session with a peer over loopback, as BackService makes one for an accepted peer
        service = Robolectric.buildService(BackService.class).create();
        // From here on, bindService for BackService hands back this instance's binder, so the
        // screens bind to the created service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackService.class),
                service.get().onBind(null));
        // A second looper for the session's network handler, kept apart from the main looper that
        // the test idles.
        HandlerThread network = new HandlerThread("network");
        network.start();
        // Port 0 takes any free port and loopback keeps traffic local; the try closes the server
        // and both socket ends, even when an assertion fails.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket peer = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket socket = server.accept()) {
            TransferSession session = new TransferSession(new TransferSession.SessionConfig(new AppSettings(app),
                    service.get(), null), socket, new Handler(Looper.getMainLooper()), new Handler(network.getLooper()));
            // Streams are opened on the accepted socket before the screen gets the session.
            session.openStreams();
            main.queuePushScreen(DeviceScreen.class, session);
            until(() -> main.getCurrentScreen() instanceof DeviceScreen);
            // Opens the chooser for this device's session instead of the start screen's.
            main.findViewById(R.id.button_send_files).performClick();
            ((View) await("Notes").getParent()).performClick();
            // Opened from DeviceScreen, the chooser's next button reads Send rather than Next.
            assertEquals(main.getString(R.string.send), ((TextView) main.findViewById(R.id.button_next)).getText().toString());
            main.findViewById(R.id.button_next).performClick();
            // Waits both for the return to DeviceScreen and for a queued transfer, since the two
            // can come at different looper steps.
            until(() -> main.getCurrentScreen() instanceof DeviceScreen && !session.getTransfers().isEmpty());
            assertEquals(1, session.getTransfers().size());
            // The chosen app's .apk path, as made by install().
            assertEquals(new File(app.getDir("app", 0), "Notes.apk").getPath(),
                    ((TransferTask) session.getTransfers().get(0)).item.getPath());
        } finally {
            // Quits the network looper in finally so its thread stops even when the test fails.
            network.quit();
        }
    }

    /** An app whose label is styled text (a Spanned, not a String) is listed by its label */
    @Test
    public void anAppWithAStyledLabelIsListed() throws IOException {
        // Html.fromHtml returns a Spanned; install() turns it into the package name
        // "org.example.clock" and the file name "Clock.apk" through toString().
        install(Html.fromHtml("<b>Clock</b>", Html.FROM_HTML_MODE_LEGACY));
        main.findViewById(R.id.imageButton_send).performClick();
        // find() matches on getText().toString(), so the bold label is found by its plain text.
        await("Clock");
    }

    private void install(CharSequence label) throws IOException {
        PackageInfo info = new PackageInfo();
        // The lower-cased label keeps the package names distinct, e.g. "Maps" gives
        // "org.example.maps".
        info.packageName = "org.example." + label.toString().toLowerCase();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // nonLocalizedLabel gives the app a label without any string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        // sourceDir points at a 5000-byte file in the app's private "app" directory; that path is
        // what the chooser sends for the app.
        info.applicationInfo.sourceDir = file(new File(app.getDir("app", 0), label + ".apk"), 5000).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static File file(File f, int size) throws IOException {
        f.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            // setLength gives the file its size without writing the bytes, so every file reads as
            // zeros.
            out.setLength(size);
        }
        return f;
    }

    private static void idle() {
        // Advances the main looper's clock by 50 ms and runs every task that falls due, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The Files tab's row (CheckableLinearLayout) showing this name */
    private View row(String name) {
        // Climbs two levels from the name's text view up to the row.
        return (View) await(name).getParent().getParent();
    }

    /** Idles the main looper (its clock moving on) until done, up to 20 s */
    private static void until(BooleanSupplier done) {
        // The deadline is wall time, checked before each idle; when done is already true at the
        // start, the looper is not idled at all.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Waits for a shown text view with exactly this text */
    private View await(String text) {
        // A one-element array lets the lambda store the match, since a captured local must stay
        // effectively final.
        View[] view = new View[1];
        until(() -> (view[0] = find(main.getWindow().getDecorView(), text)) != null);
        return view[0];
    }

    private static View find(View view, String text) {
        // A view that is not shown, and so its whole subtree, is skipped, so hidden pages and rows
        // never match.
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // Depth-first through the children in order, returning the first match; a view that is not
        // a ViewGroup never enters the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
