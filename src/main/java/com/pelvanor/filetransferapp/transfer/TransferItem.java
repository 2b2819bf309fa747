package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.util.AppSettings;
import com.pelvanor.filetransferapp.util.FileUtils;

import java.io.File;

public abstract class TransferItem {
    private String targetPath;

    public abstract long calculateSize();

    public final String getTargetPath(AppSettings settings) {
        // Resolved once and cached. Later calls return the same path even if a file now exists
        // there.
        if (targetPath == null) {
            String pathname, basePath;
            int conflict = 0;
            pathname = basePath = String.format("%s%s%s",
                    settings.getStoragePath(getType()), File.separator, requireSingleName(getName()));
            // append -1, -2, ... until the path is free
            while (FileUtils.matchesKind(pathname, isDirectory())) {
                ++conflict;
                pathname = FileUtils.resolvePath(basePath, String.format("%s%s", "-", conflict));
            }
            targetPath = pathname;
        }
        return targetPath;
    }

    /**
     * Ensures that the name denotes a single entry directly inside the storage folder.
     */
    private static String requireSingleName(String name) {
        // A null name is passed through unchanged. Both '/' and the platform separator are
        // rejected.
        if (name != null && (name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0)) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return name;
    }

    public abstract void setSize(long size);

    public String getDisplayName() {
        // Shows the name after any conflict suffix once a target path has been resolved.
        return targetPath != null ? FileUtils.getFileName(targetPath) : getName();
    }

    public abstract String getExtension();

    public abstract String getName();

    public abstract int getType();

    @Override
    public boolean equals(Object other) {
        // Identity is the path alone. Name, size and type are ignored. An item with no path on
        // this device equals only itself.
        return this == other || other instanceof TransferItem && getPath() != null
                && getPath().equals(((TransferItem) other).getPath());
    }

    public abstract long getSize();

    /**
     * Returns absolute path to the file.
     *
     * @return full path a file
     */
    public abstract String getPath();

    public abstract String getBaseName();

    public boolean isDirectory() {
        return false;
    }
}
