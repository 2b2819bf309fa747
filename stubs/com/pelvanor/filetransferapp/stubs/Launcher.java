package com.pelvanor.filetransferapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.activities.MainActivity;
import com.pelvanor.filetransferapp.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Stand-in for the phone's launcher (host part, not the app's code): starts SplashActivity as a
 * launcher does, with the storage and location permissions granted, lets the logo time pass,
 * follows the activity that it starts and prints the texts that the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Launches the app and returns the activity that shows after the splash screen
     */
    public static Activity launch(String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(granted);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(app.getResources().getInteger(R.integer.display_logo_time)));
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return splash; // no launch: a permission request
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Returns the texts of the shown views, buttons by their text or description, one a line
     */
    public static String screenText(View view) {
        if (!view.isShown()) return "";
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view.isClickable() && view.getContentDescription() != null) {
            text.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) text.append(screenText(group.getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void start() {
        Activity shown = launch(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        System.out.println("Screen of " + shown.getClass().getSimpleName() + ":");
        System.out.print(screenText(shown.getWindow().getDecorView()));
    }
}
