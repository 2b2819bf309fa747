/*
 * Wraps an installed application's ApplicationInfo as an APK transfer item. Size, label and
 * extension are read once in the constructor from the package's sourceDir and the PackageManager,
 * and the getters return those stored values.
 */
package com.pelvanor.filetransferapp.transfer;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.pelvanor.filetransferapp.util.FileTypes;
import com.pelvanor.filetransferapp.util.FileUtils;

import java.io.File;

public class AppItem extends TransferItem {

    private final ApplicationInfo info;
    private final long size;
    private final String label;
    private final String extension;

    public AppItem(ApplicationInfo info, PackageManager packageManager) {
        this.info = info;
        // File.length returns 0 when the APK cannot be read, so the size is then 0.
        size = new File(getPath()).length();
        // loadLabel returns a CharSequence, styled text included, so it is taken as plain text.
        label = info.loadLabel(packageManager).toString();
        extension = FileUtils.getExtension(info.sourceDir);
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * Loads the icon from the PackageManager on every call; nothing is cached.
     */
    public Drawable loadIcon(PackageManager packageManager) {
        return info.loadIcon(packageManager);
    }

    /**
     * The size is fixed at construction, so the argument is ignored.
     */
    @Override
    public void setSize(long size) {
    }

    @Override
    public String getExtension() {
        return extension;
    }

    /**
     * Joins the label, a dot and the extension of sourceDir: label Maps with an extension of apk
     * gives Maps.apk.
     */
    @Override
    public String getName() {
        return String.format("%s%s%s", getBaseName(), ".", getExtension());
    }

    @Override
    public int getType() {
        return FileTypes.APK;
    }

    @Override
    public long calculateSize() {
        return size;
    }

    @Override
    public String getPath() {
        return info.sourceDir;
    }

    @Override
    public String getBaseName() {
        return label;
    }

    public String getPackageName() {
        return info.packageName;
    }

}
