package com.pelvanor.filetransferapp.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.activities.MainActivity;
import com.pelvanor.filetransferapp.stubs.Launcher;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Host part of the screen tests (a rule): phones, each a MainActivity with its own BackService.
 * Android creates the service when the screen starts it; here it is created before and its binder
 * handed to the next bind of BackService. Robolectric keeps one binder for the component, so a
 * phone's binder is handed again whenever a screen is pushed in its activity (the screen's view is
 * added just before it binds) and before its activity is recreated; a screen that comes back on a
 * pop binds the binder handed last.
 * After the test the activities and then the services are destroyed (port 8888 closes).
 */
public class Phones extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();
    private final List<ServiceController<BackService>> services = new ArrayList<>();

    public static class Phone {
        public MainActivity activity;
        public final BackService service;
        final ActivityController<MainActivity> controller;

        Phone(ActivityController<MainActivity> controller, BackService service) {
            this.controller = controller;
            this.service = service;
            bindOwnService();
        }

        /** Hands this phone's binder to the binds of each screen that comes up in its activity */
        private void bindOwnService() {
            activity = controller.get();
            ((ViewGroup) activity.findViewById(R.id.myFrameLayout_main)).setOnHierarchyChangeListener(
                    new ViewGroup.OnHierarchyChangeListener() {
                        @Override public void onChildViewAdded(View parent, View child) { bindTo(service); }
                        @Override public void onChildViewRemoved(View parent, View child) { }
                    });
        }

        /** Android recreates the activity (as on rotation): its state saved, a new one restored */
        public void recreate() {
            bindTo(service);
            controller.recreate();
            bindOwnService();
        }

        public String text() {
            return Launcher.screenText(activity.getWindow().getDecorView());
        }

        public String text(int id) {
            return ((TextView) activity.findViewById(id)).getText().toString();
        }

        public boolean shows(int id) {
            View view = activity.findViewById(id);
            return view != null && view.isShown();
        }

        /** The QR image that the sender's page shows */
        public Bitmap qr() {
            return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView_qr)).getDrawable()).getBitmap();
        }

        public void click(int id) {
            assertTrue(activity.findViewById(id).performClick());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void bindTo(BackService service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackService.class),
                service.onBind(null));
    }

    /** A phone whose MainActivity starts with the intent (null: from the launcher) */
    public Phone phone(Intent intent) {
        ServiceController<BackService> service = Robolectric.buildService(BackService.class).create();
        services.add(service);
        bindTo(service.get());
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class,
                intent.setClass(app, MainActivity.class)).setup();
        activities.add(activity);
        return new Phone(activity, service.get());
    }

    /** A phone that another app shares the files with (SEND, or SEND_MULTIPLE for more): it opens the sender's screen */
    public Phone sender(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) uris.add(Uri.fromFile(file));
        return phone(files.length == 1 ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
    }

    /** A sender on its hotspot page (name, password, PIN and QR code) */
    public Phone hotspot(File... files) {
        Phone sender = sender(files);
        await(() -> sender.shows(R.id.view_hotspot_data));
        return sender;
    }

    /** A phone on the receiver's screen (Receive pressed on the start screen) */
    public Phone receiver() {
        Phone phone = phone(null);
        phone.click(R.id.imageButton_receive);
        return phone;
    }

    /** A receiver joined to the sender on its hotspot page: the user joins the network shown there in
     *  the phone's Wi-Fi settings and types the PIN; both phones then show DeviceScreen */
    public Phone join(Phone sender) {
        Phone receiver = receiver();
        await(() -> receiver.shows(R.id.editText_pin));
        joinInSettings(sender);
        ((EditText) receiver.activity.findViewById(R.id.editText_pin)).setText(sender.text(R.id.textView_pin));
        receiver.click(R.id.button_connect);
        await(() -> receiver.shows(R.id.listView_transfers) && sender.shows(R.id.listView_transfers));
        return receiver;
    }

    /** The user joins the network shown on the sender's page in the phone's Wi-Fi settings */
    public void joinInSettings(Phone sender) {
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = "\"" + sender.text(R.id.textView_name) + "\"";
        network.preSharedKey = "\"" + sender.text(R.id.textView_password) + "\"";
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.enableNetwork(wifi.addNetwork(network), true);
        wifi.reconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android destroys the phone's service once it is stopped and no screen is bound to it */
    public void destroyService(Phone phone) {
        for (ServiceController<BackService> service : services)
            if (service.get() == phone.service) {
                services.remove(service.destroy());
                return;
            }
    }

    /** Bounded polling: idles the main looper (its clock moving on) until done, up to 20 s */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            LockSupport.parkNanos(1_000_000);
        }
    }

    @Override
    protected void after() {
        for (ActivityController<MainActivity> activity : activities) activity.close();
        for (ServiceController<BackService> service : services) service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
