package com.pelvanor.filetransferapp.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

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
 * handed to the next bind of BackService, so start each phone just before its screen binds.
 * Robolectric keeps one binder for the component: screens that bind later (DeviceScreen on both
 * phones) get the last phone's service.
 * After the test the activities and then the services are destroyed (port 8888 closes).
 */
public class Phones extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();
    private final List<ServiceController<BackService>> services = new ArrayList<>();

    public static class Phone {
        public final MainActivity activity;
        public final BackService service;

        Phone(MainActivity activity, BackService service) {
            this.activity = activity;
            this.service = service;
        }

        public String text() {
            return Launcher.screenText(activity.getWindow().getDecorView());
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

    /** A phone whose MainActivity starts with the intent (null: from the launcher) */
    public Phone phone(Intent intent) {
        ServiceController<BackService> service = Robolectric.buildService(BackService.class).create();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackService.class),
                service.get().onBind(null));
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class,
                intent.setClass(app, MainActivity.class)).setup();
        activities.add(activity);
        return new Phone(activity.get(), service.get());
    }

    /** A phone that another app shares the file with: it opens the sender's screen */
    public Phone sender(File file) {
        return phone(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
    }

    /** A sender on its hotspot page (name, password, PIN and QR code) */
    public Phone hotspot(File file) {
        Phone sender = sender(file);
        await(() -> sender.shows(R.id.view_hotspot_data));
        return sender;
    }

    /** A phone on the receiver's screen (Receive pressed on the start screen) */
    public Phone receiver() {
        Phone phone = phone(null);
        phone.click(R.id.imageButton_receive);
        return phone;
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
