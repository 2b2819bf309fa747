package com.pelvanor.filetransferapp.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.widget.ListView;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.screens.Phones;
import com.pelvanor.filetransferapp.stubs.DeviceWifi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11 and 12: back through the screens, and the screen stack across a recreated activity */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWifi.class)
public class NavigationTest {
    @Rule public Phones phones = new Phones();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ComponentName backService = new ComponentName(phones.app, BackService.class);

    /** Back from the searching screen returns to the start screen; back from the sender's screen,
     *  its only one, closes the activity; both stop the service */
    @Test
    public void backPopsScreensAndLeavingTheSearchingOrSenderScreenStopsTheService() throws Exception {
        Phones.Phone receiver = phones.receiver();
        receiver.activity.onBackPressed();
        Phones.await(() -> receiver.shows(R.id.imageButton_receive));
        assertEquals(backService, shadowOf(phones.app).getNextStoppedService().getComponent());
        Phones.Phone sender = phones.sender(tmp.newFile("photo.jpg"));
        sender.activity.onBackPressed();
        Phones.await(sender.activity::isFinishing);
        assertEquals(backService, shadowOf(phones.app).getNextStoppedService().getComponent());
    }

    /** The receiver's stack (start, device, file chooser for that device) comes back, the last two
     *  with their session found again by address */
    @Test
    public void recreatedActivityRestoresTheScreenStack() throws Exception {
        Phones.Phone sender = phones.hotspot(tmp.newFile("photo.jpg")), receiver = phones.join(sender);
        ListView transfers = receiver.activity.findViewById(R.id.listView_transfers);
        Phones.await(() -> transfers.getCount() == 1);
        receiver.click(R.id.button_send_files);
        Phones.await(() -> receiver.shows(R.id.viewPager_selector));
        receiver.recreate();
        Phones.await(() -> receiver.text(R.id.button_next).equals(phones.app.getString(R.string.send)));
        receiver.activity.onBackPressed();
        Phones.await(() -> receiver.shows(R.id.listView_transfers) && receiver.shows(R.id.button_send_files));
        assertEquals(1, ((ListView) receiver.activity.findViewById(R.id.listView_transfers)).getCount());
        receiver.activity.onBackPressed();
        AlertDialog disconnect = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(phones.app.getString(R.string.disconnect_confirm_msg), shadowOf(disconnect).getMessage().toString());
        disconnect.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phones.await(() -> receiver.shows(R.id.imageButton_receive));
    }
}
