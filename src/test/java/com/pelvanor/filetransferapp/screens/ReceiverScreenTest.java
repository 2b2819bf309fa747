/*
 * Robolectric tests of the receiver's screen, each built with the Phones rule, which pairs every
 * MainActivity with its own BackService. The sender is brought to its hotspot page first, so its
 * PIN, network name, password and QR image exist before the receiver reads them. DeviceWifi,
 * installed as the WifiManager shadow, lets the receiver join only that hotspot. Which join path
 * the receiver's screen offers depends on the camera feature and permission set before the
 * receiver is built. The helpers at the end read and clear dialogs and check that both sides reach
 * AUTHENTICATED.
 */
package com.pelvanor.filetransferapp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.EditText;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.stubs.DeviceCamera;
import com.pelvanor.filetransferapp.stubs.DeviceWifi;
import com.pelvanor.filetransferapp.transfer.TransferSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 5: the receiver's screen joins a sender on its hotspot page (a second phone) */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWifi.class)
public class ReceiverScreenTest {
    /**
     * As a rule, Phones closes every activity and then destroys every service after each test, so
     * no phone carries over between tests.
     */
    @Rule public Phones phones = new Phones();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Fields initialise in declaration order, so phones.app already exists here; this is the same
     * application WifiManager that joinInSettings and the receiver's screen use.
     */
    private final WifiManager wifi = (WifiManager) phones.app.getSystemService(Context.WIFI_SERVICE);

    @Test
    public void scanningTheSendersCodeJoinsBothPhones() throws Exception {
        // The camera feature and its permission are both set before the receiver is built, so its
        // screen offers the QR reader that the await below waits for.
        shadowOf(phones.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(phones.app).grantPermissions(Manifest.permission.CAMERA);
        Phones.Phone sender = phones.hotspot(tmp.newFile("photo.jpg"));
        Phones.Phone receiver = phones.receiver();
        Phones.await(() -> receiver.shows(R.id.qrCodeReaderView));
        // DeviceCamera passes the text on only while the reader's decoding is enabled; it decodes
        // the sender's QR bitmap and hands the text to the view's listener.
        DeviceCamera.show(receiver.activity.findViewById(R.id.qrCodeReaderView), sender.qr());
        assertJoined(sender, receiver);
    }

    /** No camera: the PIN entry, which wants 4 digits and the sender's network joined first */
    @Test
    public void typedPinChecksLengthAndNetworkThenJoinsBothPhones() throws Exception {
        Phones.Phone sender = phones.hotspot(tmp.newFile("photo.jpg"));
        Phones.Phone receiver = pinEntry(R.string.camera_not_available);
        String pin = sender.service.getServerStatus().getPin();
        // Three digits fail the length check before the network is looked at; the same PIN then
        // fails only on the network, since nothing has been joined yet.
        connect(receiver, "123");
        assertMessage(R.string.msg_pin_length_validation_fail);
        connect(receiver, pin);
        assertMessage(R.string.message_wifi_not_connected);
        receiver.click(R.id.button_open_wifi_settings);
        // getNextStartedActivity returns the intent that the click started, so this checks that
        // the button opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(receiver.activity).getNextStartedActivity().getAction());
        // Adds and enables the hotspot's network and reconnects; DeviceWifi then broadcasts it as
        // connected, so the next attempt gets past the network check.
        phones.joinInSettings(sender);
        connect(receiver, pin);
        assertJoined(sender, receiver);
    }

    /** A camera without its permission: the PIN entry too */
    @Test
    public void wrongPinShowsTheWrongPinDialog() throws Exception {
        // The camera feature is present but its permission is never granted, so the receiver falls
        // back to PIN entry for that reason.
        shadowOf(phones.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Phones.Phone sender = phones.hotspot(tmp.newFile("photo.jpg"));
        Phones.Phone receiver = pinEntry(R.string.camera_permission_required);
        phones.joinInSettings(sender);
        // A wrong PIN that still passes the length check: the PIN plus one, wrapped at 10000 and
        // padded to four digits, for example 0420 gives 0421 and 9999 gives 0000.
        connect(receiver, String.format("%04d", (Integer.parseInt(sender.service.getServerStatus().getPin()) + 1) % 10000));
        // The dialog appears only after the exchange with the sender's server, so the test polls
        // instead of reading it right after the click.
        Phones.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertMessage(R.string.msg_wrong_pin);
        assertEquals(TransferSession.ErrorReason.AUTHENTICATION_FAILED, receiver.service.getConnection().getErrorReason());
    }

    @Test
    public void wifiThatWontTurnOnShowsTheErrorPageAndRetryTriesAgain() {
        // With Wi-Fi off and the shadow refusing changes, the receiver's attempt to turn Wi-Fi on
        // fails and its error page shows.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setWifiModifiable(false); // the phone refuses, as under a device policy
        Phones.Phone receiver = phones.receiver();
        Phones.await(() -> receiver.shows(R.id.button_retry));
        assertTrue(receiver.text().contains(phones.app.getString(R.string.wifi_turn_on_failed)));
        // Changes are allowed again before Retry, so the retried attempt turns Wi-Fi on and the
        // screen moves on to PIN entry, as no camera feature is set.
        shadowOf(wifi).setWifiModifiable(true);
        receiver.click(R.id.button_retry);
        Phones.await(() -> receiver.shows(R.id.editText_pin));
        assertTrue(wifi.isWifiEnabled());
    }

    /**
     * reason is the string resource that the screen shows to explain why it offers PIN entry
     * instead of the scanner.
     */
    private Phones.Phone pinEntry(int reason) {
        Phones.Phone receiver = phones.receiver();
        Phones.await(() -> receiver.shows(R.id.editText_pin));
        assertTrue(receiver.text().contains(phones.app.getString(reason)));
        return receiver;
    }

    private static void connect(Phones.Phone receiver, String pin) {
        ((EditText) receiver.activity.findViewById(R.id.editText_pin)).setText(pin);
        receiver.click(R.id.button_connect);
    }

    /**
     * The dialog is dismissed and the shadow's record reset, so a later check or await does not
     * see this same dialog again.
     */
    private void assertMessage(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(phones.app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        ShadowAlertDialog.reset();
    }

    private static void assertJoined(Phones.Phone sender, Phones.Phone receiver) {
        // iterator().next() takes the sender's first connection and throws if the sender has none.
        Phones.await(() -> receiver.shows(R.id.listView_transfers) && sender.shows(R.id.listView_transfers));
        assertEquals(TransferSession.State.AUTHENTICATED, receiver.service.getConnection().getState());
        assertEquals(TransferSession.State.AUTHENTICATED, sender.service.getConnections().iterator().next().getState());
    }
}
