/*
 * Robolectric tests of where launching the app leads: with storage and location permissions
 * granted it reaches MainActivity's start screen, and with none it stays on SplashActivity, which
 * reports each denial and offers the settings button.
 */
package com.pelvanor.filetransferapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.screens.StartScreen;
import com.pelvanor.filetransferapp.stubs.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void grantedPermissionsLeadToTheStartScreen() {
        Activity shown = Launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(shown instanceof MainActivity);
        assertTrue(((MainActivity) shown).getCurrentScreen() instanceof StartScreen);
        assertTrue(shown.findViewById(R.id.imageButton_send).isShown());
        assertTrue(shown.findViewById(R.id.imageButton_receive).isShown());
    }

    @Test
    public void deniedPermissionsShowTheStatusLinesAndTheSettingsButton() {
        // With no permissions granted, the launch stops at SplashActivity.
        Activity shown = Launcher.launch();
        assertTrue(shown instanceof SplashActivity);
        // Empty arrays deliver a permission result in which nothing was granted.
        shown.onRequestPermissionsResult(1, new String[0], new int[0]);
        String text = Launcher.screenText(shown.getWindow().getDecorView());
        assertTrue(text, text.contains(shown.getString(R.string.storage_permission_denied)));
        assertTrue(text, text.contains(shown.getString(R.string.location_permission_denied)));
        // The settings button is shown only after the denial.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.button_open_app_settings).getVisibility());
    }
}
