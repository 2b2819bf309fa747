package com.pelvanor.filetransferapp.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.customviews.LoadableTextView;
import com.pelvanor.filetransferapp.util.FileUtils;

import java.util.LinkedList;

/**
 * The splash screen: checks the permissions and then launches the main activity
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Runs the delayed launch
     */
    private Handler handler;

    /**
     * Specifies whether the display delay has elapsed
     */
    private boolean delayElapsed;

    /**
     * Specifies whether the next activity has been launched, so the exit transition applies
     */
    private boolean transitionPending;

    /**
     * Specifies what to do when the display delay has elapsed
     */
    private final Runnable launchRunnable = () -> {
        // This flag lets onResume know it may launch or report permissions, because the logo
        // display time has passed.
        delayElapsed = true;
        checkPermissionsAndLaunch();
    };

    /**
     * The application permissions that must be granted in order to function properly
     */
    private static final String PERMISSION_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE,
            PERMISSION_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Returns whether both {@link SplashActivity#PERMISSION_STORAGE} and {@link
     * SplashActivity#PERMISSION_LOCATION} have been granted
     */
    private boolean hasAllPermissions() {
        // Both permissions must be granted; if either is missing, the permissions are requested
        // instead of launching.
        final boolean hasStoragePermission =
                ContextCompat.checkSelfPermission(this, PERMISSION_STORAGE) == PackageManager.PERMISSION_GRANTED;
        final boolean hasLocationPermission =
                ContextCompat.checkSelfPermission(this, PERMISSION_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return hasStoragePermission && hasLocationPermission;
    }

    /**
     * Checks whether application has all the permissions to run smoothly.
     * <p>It requests the missing permissions if any are denied and launches next screen if all permissions have
     * been granted</p>
     */
    private void checkPermissionsAndLaunch() {
        // Request code 1 must match the check in onRequestPermissionsResult.
        if (hasAllPermissions()) launchNextScreen();
        else ActivityCompat.requestPermissions(this, getMissingPermissions(), 1);
    }

    /**
     * Builds an array of the names of app permissions that have been denied
     * @return The built array
     */
    private String[] getMissingPermissions(){
        // Only the permissions that are still denied are requested, so the array has 0 to 2
        // entries.
        final LinkedList<String> permissionsList = new LinkedList<>();
        if (!hasStoragePermission()) permissionsList.add(PERMISSION_STORAGE);
        if (!hasLocationPermission()) permissionsList.add(PERMISSION_LOCATION);
        final String[] permissions = new String[permissionsList.size()];
        int i = -1;
        for (final String permission : permissionsList) {
            permissions[++i] = permission;
        }
        return permissions;
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, PERMISSION_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, PERMISSION_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the settings of the application
     */
    private void openAppSettings(){
        FileUtils.openAppSettings(this);
    }

    /**
     * Launches the main activity and finishes this one
     */
    private void launchNextScreen(){
        // Only MAIN and SEND actions start MainActivity; for any other action, nothing is started
        // and this activity still finishes.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_MAIN.equals(action)) {
            intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.setFlags(272629760);
            startActivity(intent);
        }
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // The incoming intent is copied, so its action and stream extras reach MainActivity
            // unchanged.
            intent = new Intent(intent);
            intent.setClass(SplashActivity.this, MainActivity.class);
            intent.setFlags(272629760);
            startActivity(intent);
        }
        // This must be set before finish() so that onPause applies the exit slide transition.
        transitionPending = true;
        finish();
    }

    /**
     * Shows whether each permission is granted
     */
    private void showPermissionState() {
        LoadableTextView storageStatus = findViewById(R.id.loadableTextView_storage_permission_denied_text);
        LoadableTextView locationStatus = findViewById(R.id.loadableTextView_location_permission_denied_text);
        boolean hasStoragePermission = hasStoragePermission(),
                hasLocationPermission = hasLocationPermission();
        storageStatus.setTextFromResource(hasStoragePermission ? R.string.storage_permission_allowed : R.string.storage_permission_denied,
                hasStoragePermission ? R.style.Text_Ok : R.style.Text_Error);
        locationStatus.setTextFromResource(hasLocationPermission ? R.string.location_permission_allowed : R.string.location_permission_denied,
                !hasLocationPermission ? R.style.Text_Error : R.style.Text_Ok);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_splash);
        TextView tvAppVersion = findViewById(R.id.textView_app_version);
        tvAppVersion.setText(String.format("%s: %s", getString(R.string.version), "2.5"));
        handler = new Handler();
        // The launch waits for the logo display time, given in milliseconds.
        handler.postDelayed(launchRunnable, getResources().getInteger(R.integer.display_logo_time));
    }

    @Override
    protected void onDestroy() {
        // Removing the callback stops a launch from running after this activity has been
        // destroyed.
        handler.removeCallbacks(launchRunnable);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The transition is overridden only when leaving for MainActivity, not when pausing for
        // the permission dialog or the settings screen.
        if (transitionPending) overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When permissions are still denied, the status lines and a settings button are shown so
        // the user can grant them by hand.
        if (requestCode == 1) {
            if (hasAllPermissions()) launchNextScreen();
            else {
                TextView storagePermissionStatus = findViewById(R.id.loadableTextView_storage_permission_denied_text),
                        locationPermissionStatus = findViewById(R.id.loadableTextView_location_permission_denied_text);
                View settingsButton = findViewById(R.id.button_open_app_settings);
                showPermissionState();
                storagePermissionStatus.setVisibility(View.VISIBLE);
                locationPermissionStatus.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                settingsButton.setOnClickListener(v -> openAppSettings());
            }
        }
    }

    @Override
    protected void onResume() {
        // When returning from the settings screen, permissions are checked again. Before the delay
        // has passed, the pending runnable does the check.
        if (delayElapsed) {
            if (hasAllPermissions()) launchNextScreen();
            else showPermissionState();
        }
        super.onResume();
    }
}
