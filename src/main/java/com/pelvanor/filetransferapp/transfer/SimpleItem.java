/*
 * Describes an item purely from a caller-supplied type, name, size and directory flag, with no
 * path on this device. calculateSize returns the stored size, which setSize may replace.
 */
package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.util.FileUtils;

public class SimpleItem extends TransferItem {
    private final String name;
    private final int type;
    private final boolean directory;
    private long size;

    public SimpleItem(int type, String name, long size, boolean directory) {
        this.type = type;
        this.name = name;
        this.size = size;
        this.directory = directory;
    }

    @Override
    public long calculateSize() {
        return this.size;
    }

    @Override
    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String getExtension() {
        return FileUtils.getExtension(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getPath() {
        // With a null path, TransferItem.equals makes each instance equal only to itself.
        return null;
    }

    @Override
    public String getBaseName() {
        return FileUtils.getBaseName(name);
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }
}
