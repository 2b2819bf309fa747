/*
 * Keeps a few app values in a private SharedPreferences file and builds per-category storage paths
 * under external storage. Paths and free space both come from the same external storage root. The
 * stored Wi-Fi id uses -1 as its "unset" value when read and when written.
 */
package com.pelvanor.filetransferapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.cache.CategoryLabels;

import java.io.File;

public class AppSettings {
    private final SharedPreferences prefs;
    private final Context context;

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences("com.sampledev.filetransferapp_Preferences", Context.MODE_PRIVATE);
        this.context = context;
    }

    private File getExternalDir() {
        return Environment.getExternalStorageDirectory();
    }

    public int getConfiguredWifiId() {
        return prefs.getInt("ConfiguredWifiId", -1);
    }

    /**
     * Joins the storage root, the app name string and the category's label string with the
     * platform separator, giving root/AppName/Label.
     */
    public String getStoragePath(int category) {
        return String.format("%s%s%s%s%s",
                getExternalDir().getAbsolutePath(),
                File.separator,
                context.getString(R.string.app_name),
                File.separator,
                context.getString(CategoryLabels.getLabelResource(category)));
    }

    public String getDeviceName() {
        return prefs.getString("DeviceName", "");
    }

    public void setConfiguredWifiId(int id) {
        // Passing -1 removes the key rather than storing it, so a later read falls back to the -1
        // default.
        SharedPreferences.Editor editor = prefs.edit();
        (id != -1 ? editor.putInt("ConfiguredWifiId",
                id) : editor.remove("ConfiguredWifiId")).apply();
    }

    public long getFreeSpace() {
        return getExternalDir().getFreeSpace();
    }
}
