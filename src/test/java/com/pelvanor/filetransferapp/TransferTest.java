/*
 * Runs two or three BackService instances in one Robolectric process and lets them talk as sender
 * and receiver. connect builds the phones, waits for the sender's server to run, points the
 * receiver's Wi-Fi DHCP info at loopback and connects with a right or wrong PIN. Tests then queue
 * files or cancels and poll through await, which idles the main looper between checks. settled
 * decides when both sides are finished, and assertSameTree compares sources with the files stored
 * through AppSettings. stopPhones destroys every service left in phones after each test.
 */
package com.pelvanor.filetransferapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import com.pelvanor.filetransferapp.cache.Command;
import com.pelvanor.filetransferapp.cache.ProtocolCodec;
import com.pelvanor.filetransferapp.transfer.FileItem;
import com.pelvanor.filetransferapp.transfer.ProgressTracker;
import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.transfer.TransferSession;
import com.pelvanor.filetransferapp.transfer.TransferTask;
import com.pelvanor.filetransferapp.transfer.TransferEntry;
import com.pelvanor.filetransferapp.util.AppSettings;
import com.pelvanor.filetransferapp.util.WakeLockHolder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Jobs 6 and 8: two phones (two BackService instances) over loopback, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every service built by phone is added here. A test that destroys one itself removes it
     * first, so stopPhones never destroys it twice.
     */
    private final List<ServiceController<BackService>> phones = new ArrayList<>();
    private BackService sender, receiver;
    /**
     * senderSide is set only by the sender's listener once a session reaches AUTHENTICATED.
     * receiverSide is taken from getConnection before connectTo.
     */
    private TransferSession senderSide, receiverSide;

    @After
    public void stopPhones() {
        for (ServiceController<BackService> phone : phones) phone.destroy();
    }

    @Test
    public void queuedFilesAndFoldersArriveAndAFileGoesBack() throws Exception {
        // Covers a large file, a zero-byte file, and a folder holding a nested subfolder and an
        // empty file; the folder is one item.
        File big = file("photo.jpg", 300_000), empty = file("empty.mp3", 0), album = tmp.newFolder("album");
        file("album/sub/deep.bin", 70_000);
        file("album/note.txt", 5_000);
        file("album/blank.txt", 0);
        List<File> sent = new ArrayList<>(Arrays.asList(big, empty, album));
        connect(true, items(big, empty), items(album));
        File[] twelve = new File[12];
        // Sizes run from 10 bytes (i = 0) to 10 + 11 × 37 = 417 bytes (i = 11).
        for (int i = 0; i < 12; i++) twelve[i] = file("small" + i + ".txt", 10 + i * 37);
        sent.addAll(Arrays.asList(twelve));
        // These are queued on an already authenticated session rather than chosen before
        // connecting.
        sender.queueFiles(new Collection[]{items(twelve)});
        File reply = file("reply.txt", 4_321);
        // Queuing on the receiver sends a file the other way over the same session.
        receiver.queueFiles(new Collection[]{items(reply)});
        // Expected task count on each side: 3 items chosen at connect + 12 small files + 1 reply =
        // 16.
        await(() -> settled(16));
        for (TransferSession side : new TransferSession[]{senderSide, receiverSide})
            for (TransferEntry task : side.getTransfers())
                assertEquals(((TransferTask) task).item.getName(), TransferTask.TaskStatus.COMPLETED, ((TransferTask) task).getStatus());
        sent.add(reply);
        // stored builds the path from the shared test application's settings, so the same lookup
        // is used for the reply going back.
        for (File source : sent) assertSameTree(source, stored(source));
    }

    @Test
    public void receivedItemsEqualOnlyThemselves() throws Exception {
        connect(true, items(file("a.txt", 10), file("b.txt", 20)));
        await(() -> settled(2));
        TransferItem a = ((TransferTask) receiverSide.getTransfers().get(0)).item;
        // An item must equal itself, while a different received item must not equal it.
        assertTrue(a.equals(a));
        assertFalse(a.equals(((TransferTask) receiverSide.getTransfers().get(1)).item));
    }

    @Test
    public void cancelFromEitherPhoneFailsThatFileOnBothAndTheRestComplete() throws Exception {
        // Items 1 and 3 are 128 MiB sparse files, so a cancel can arrive while they are still
        // moving; small files surround them.
        List<File> files = Arrays.asList(file("first.txt", 100), sparse("huge1.bin"), file("middle.txt", 200),
                sparse("huge2.bin"), file("last.txt", 300));
        connect(true, items(files.toArray(new File[0])));
        // One flag per cancel, because await calls this lambda many times and each cancel must be
        // requested once.
        boolean[] asked = new boolean[2];
        await(() -> {
            List<TransferEntry> got = receiverSide.getTransfers();
            // Waits until the receiver lists all five tasks and task 1 has moved some bytes, so
            // the sender cancels a transfer in progress.
            if (!asked[0] && got.size() == 5 && ((TransferTask) got.get(1)).getTransferred() > 0) {
                asked[0] = true;
                senderSide.requestCancel(1);
            }
            if (!asked[1] && got.size() == 5 && ((TransferTask) got.get(3)).getTransferred() > 0) {
                asked[1] = true;
                // The second cancel comes from the receiver, so cancelling is exercised from both
                // sides.
                receiverSide.requestCancel(3);
            }
            return settled(5);
        });
        for (TransferSession side : new TransferSession[]{senderSide, receiverSide})
            for (int i = 0; i < 5; i++) {
                TransferTask task = (TransferTask) side.getTransfers().get(i);
                boolean cancelled = i == 1 || i == 3;
                // Indexes 1 and 3 must be FAILED with USER_ACTION on both phones, and the other
                // three COMPLETED.
                assertEquals(task.item.getName(), cancelled ? TransferTask.TaskStatus.FAILED : TransferTask.TaskStatus.COMPLETED, task.getStatus());
                if (cancelled) assertEquals(TransferTask.TaskFailureReason.USER_ACTION, task.getFailure());
            }
        // The file after both cancels must still arrive byte for byte.
        assertSameTree(files.get(4), stored(files.get(4)));
    }

    @Test
    public void wrongPinMovesNoFileAndTheRightOneThenConnects() throws Exception {
        File photo = file("secret.jpg", 1_000), more = file("more.txt", 2_000);
        // With a wrong PIN, connect returns without waiting for authentication.
        connect(false, items(photo));
        await(() -> receiverSide.getState() == TransferSession.State.DISCONNECTED);
        assertEquals(TransferSession.ErrorReason.AUTHENTICATION_FAILED, receiverSide.getErrorReason());
        assertTrue(receiverSide.getTransfers().isEmpty());
        // A failed PIN check must leave no task and no stored file.
        assertFalse(stored(photo).exists());
        receiver.connectTo(sender.getServerStatus().getPin()); // typed again, right this time
        awaitAuthenticated();
        sender.queueFiles(new Collection[]{items(more)});
        // Two tasks: the photo chosen before the failed attempt still goes once the right PIN
        // connects, plus more.
        await(() -> settled(2));
        assertSameTree(photo, stored(photo));
        assertSameTree(more, stored(more));
    }

    @Test
    public void leavingAfterTheWakeLocksHalfHourEndsTheOtherPhonesSession() throws Exception {
        connect(true, items(file("done.txt", 100)));
        await(() -> settled(1));
        // Advances the main looper clock by 31 minutes and runs anything due in that time, one
        // minute past the half hour in the test name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        phones.remove(0).destroy(); // the sender leaves: back, "Disconnect?", Yes stops its service
        // The receiver must notice the sender leaving on its own.
        await(() -> receiverSide.getState() == TransferSession.State.DISCONNECTED);
    }

    @Test
    public void aNumberCutShortByTheOtherPhoneLeavingReadsAsAFailure() {
        byte[] half = {0, 0};
        // Two bytes stand for a number cut off mid-stream. Both INTEGER and LONG reads must report
        // IO_EXCEPTION rather than a value.
        assertEquals(ProtocolCodec.CodecResult.IO_EXCEPTION, ProtocolCodec.readValue(Command.ValueType.INTEGER, null, new ByteArrayInputStream(half)));
        assertEquals(ProtocolCodec.CodecResult.IO_EXCEPTION, ProtocolCodec.readValue(Command.ValueType.LONG, null, new ByteArrayInputStream(half)));
    }

    @Test
    public void aPhoneJoiningAfterTheWakeLocksHalfHourKeepsTheSenderAwakeAgain() throws Exception {
        connect(true, items(file("done.txt", 100)));
        await(() -> settled(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        BackService third = phone();
        third.becomeReceiver();
        third.connectTo(sender.getServerStatus().getPin());
        await(() -> third.getConnection().getState() == TransferSession.State.AUTHENTICATED);
        // The private lock field inside the sender's WakeLockHolder is read by reflection to check
        // that the lock is held again after the new connection.
        Field lock = WakeLockHolder.class.getDeclaredField("lock");
        lock.setAccessible(true);
        assertTrue(((PowerManager.WakeLock) lock.get(sender.wakeLock)).isHeld());
    }

    /** A sender with these files chosen; a receiver on its network gives the right PIN or another one. */
    @SafeVarargs
    private final void connect(boolean rightPin, Collection<? extends TransferItem>... chosen) {
        sender = phone();
        receiver = phone();
        // Records only an AUTHENTICATED session; other states and received files are ignored.
        sender.setConnectionListener(new BackService.ConnectionListener() { // as the sender's screen does
            @Override public void onConnectionChanged(TransferSession session) {
                if (session.getState() == TransferSession.State.AUTHENTICATED) senderSide = session;
            }
            @Override public void onFilesReceived(TransferSession session, List<TransferEntry> tasks) {}
        });
        sender.becomeSender();
        sender.setPendingFiles(chosen);
        // FAILED also ends the wait, so a server that cannot start fails the next assertion
        // instead of timing out.
        await(() -> sender.getServerStatus().getState() == BackService.ServerState.RUNNING
                || sender.getServerStatus().getState() == BackService.ServerState.FAILED);
        assertEquals("port 8888 taken?", BackService.ServerState.RUNNING, sender.getServerStatus().getState());
        String pin = sender.getServerStatus().getPin();
        receiver.becomeReceiver();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1, first octet in the low byte as on a phone
        // Sets the DHCP info on the shared WifiManager shadow before connectTo runs.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        receiverSide = receiver.getConnection();
        // A wrong PIN is the right one plus 1, wrapped at 10000 and zero-padded to four digits.
        // For example, "0420" becomes "0421" and "9999" becomes "0000".
        receiver.connectTo(rightPin ? pin : String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
        if (rightPin) awaitAuthenticated();
    }

    private void awaitAuthenticated() {
        // senderSide is checked for null because the sender's listener may not have fired yet.
        await(() -> receiverSide.getState() == TransferSession.State.AUTHENTICATED
                && senderSide != null && senderSide.getState() == TransferSession.State.AUTHENTICATED);
    }

    private BackService phone() {
        // create runs only the service's onCreate; the test drives everything else by direct
        // calls.
        ServiceController<BackService> phone = Robolectric.buildService(BackService.class).create();
        phones.add(phone);
        return phone.get();
    }

    /** Both phones list count tasks, each COMPLETED or FAILED, and both progress trackers ended. */
    private boolean settled(int count) {
        for (TransferSession side : new TransferSession[]{senderSide, receiverSide}) {
            List<TransferEntry> tasks = side.getTransfers();
            // A mismatch returns false instead of failing, since tasks and tracker state change
            // over time and await keeps polling.
            if (tasks.size() != count || tracker(side).isPending()) return false;
            for (TransferEntry task : tasks) {
                TransferTask.TaskStatus status = ((TransferTask) task).getStatus();
                if (status != TransferTask.TaskStatus.COMPLETED && status != TransferTask.TaskStatus.FAILED) return false;
            }
        }
        return true;
    }

    private static ProgressTracker tracker(TransferSession session) {
        try {
            // The private progressTracker field is read by reflection; if it cannot be found,
            // every settled call throws AssertionError.
            Field field = TransferSession.class.getDeclaredField("progressTracker");
            field.setAccessible(true);
            return (ProgressTracker) field.get(session);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier done) {
        // 20-second wall-clock deadline shared by every await.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs posted main-thread work, then parks for 1 ms so other threads can make progress
            // before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(1_000_000);
        }
    }

    private File file(String name, int size) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Creates parent folders for nested names such as album/sub/deep.bin.
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable; two files of the same size get the
        // same bytes.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A file far too big to go over before its cancel does (sparse, so cheap to make). */
    private File sparse(String name) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // 128L << 20 = 134,217,728 bytes; setLength extends the file without writing data.
            out.setLength(128L << 20);
        }
        return file;
    }

    private static Collection<TransferItem> items(File... files) {
        List<TransferItem> items = new ArrayList<>();
        // Folders are wrapped as FileItem too.
        for (File file : files) items.add(new FileItem(file));
        return items;
    }

    private File stored(File source) {
        // The destination folder comes from the item's type, and the original name is appended.
        return new File(new AppSettings(app).getStoragePath(new FileItem(source).getType()), source.getName());
    }

    private static void assertSameTree(File source, File got) throws IOException {
        // The received path is the message, so a failure shows which file or folder differs.
        assertEquals(got.getPath(), source.isDirectory(), got.isDirectory());
        if (source.isDirectory()) {
            String[] names = source.list(), gotNames = got.list();
            // File.list gives no fixed order, so both name lists are sorted before comparing and
            // recursing.
            Arrays.sort(names);
            Arrays.sort(gotNames);
            assertArrayEquals(got.getPath(), names, gotNames);
            for (String name : names) assertSameTree(new File(source, name), new File(got, name));
        } else {
            // Files are compared byte for byte, including the zero-byte ones.
            assertArrayEquals(got.getPath(), Files.readAllBytes(source.toPath()), Files.readAllBytes(got.toPath()));
        }
    }
}
