/*
 * Robolectric tests of the sender's screen, where Phones.sender starts MainActivity with a SEND
 * intent for one temporary file. The screen shows a loading view first, then the hotspot data once
 * DeviceWifi's posted hotspot callback runs during an await. The QR image is decoded with
 * DeviceCamera.read and parsed by WifiQr, and every parsed value must equal the matching label and
 * the service's PIN.
 */
package com.pelvanor.filetransferapp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.stubs.DeviceCamera;
import com.pelvanor.filetransferapp.stubs.DeviceWifi;
import com.pelvanor.filetransferapp.util.WifiQr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 4: the sender's screen (another app shares a file: MainActivity pushes ContainerScreen with it) */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWifi.class)
public class SenderScreenTest {
    @Rule public Phones phones = new Phones();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsHotspotNamePasswordPinAndQrCodeOfThem() throws Exception {
        Phones.Phone sender = phones.sender(tmp.newFile("photo.jpg"));
        // This is checked before any await, while the hotspot callback is still waiting on the
        // main looper, so the loading view is still visible.
        assertTrue(sender.shows(R.id.textView_loading));
        Phones.await(() -> sender.shows(R.id.view_hotspot_data));
        String pin = sender.service.getServerStatus().getPin();
        // The PIN must be exactly four digits; on failure the message shows the PIN itself.
        assertTrue(pin, pin.matches("\\d{4}"));
        assertEquals(pin, text(sender, R.id.textView_pin));
        WifiQr.WifiCredentials read = WifiQr.parse(DeviceCamera.read(sender.qr()));
        // The parsed configuration carries SSID and key in quotes, as WifiConfiguration fields do,
        // so the label texts are wrapped in quotes before comparing.
        assertEquals("\"" + text(sender, R.id.textView_name) + "\"", read.configuration.SSID);
        assertEquals("\"" + text(sender, R.id.textView_password) + "\"", read.configuration.preSharedKey);
        assertEquals(pin, read.pin);
        NotificationManager notifications = (NotificationManager) phones.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 is the service's own; its text must be the started-server string.
        assertEquals(phones.app.getString(R.string.text_started_server),
                shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void withLocationOffShowsPinAndLocationHintUntilLocationIsOn() throws Exception {
        LocationManager location = (LocationManager) phones.app.getSystemService(Context.LOCATION_SERVICE);
        // With location off, DeviceWifi's startLocalOnlyHotspot throws SecurityException, so the
        // screen shows its error view, yet the PIN is still shown in a separate label.
        shadowOf(location).setLocationEnabled(false);
        Phones.Phone sender = phones.sender(tmp.newFile("photo.jpg"));
        Phones.await(() -> sender.shows(R.id.view_hotspot_error));
        assertEquals(sender.service.getServerStatus().getPin(), text(sender, R.id.textView_pin_no_hotspot));
        assertTrue(sender.shows(R.id.view_error_turn_on_gps));
        assertTrue(sender.shows(R.id.button_open_settings));
        shadowOf(location).setLocationEnabled(true);
        // The broadcast tells the screen that location changed; with location now on, the hotspot
        // starts and the data view replaces the error view.
        phones.app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        Phones.await(() -> sender.shows(R.id.view_hotspot_data));
    }

    /**
     * Reads a label's current text; it throws ClassCastException if the view is not a TextView.
     */
    private static String text(Phones.Phone phone, int id) {
        return ((TextView) phone.activity.findViewById(id)).getText().toString();
    }
}
