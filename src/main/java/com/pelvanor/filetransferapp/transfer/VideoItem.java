/*
 * Holds caller-supplied metadata for a video file and builds a preview thumbnail from its path on
 * demand; only the extension is derived, from the path at construction.
 */
package com.pelvanor.filetransferapp.transfer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.pelvanor.filetransferapp.util.FileTypes;
import com.pelvanor.filetransferapp.util.FileUtils;

/**
 * A video file whose name, subtitle, size and path come from the caller. Size is fixed, so
 * calculateSize returns the same value as getSize.
 */
public class VideoItem extends PreviewableItem {

    private final String name;
    private final String subtitle;
    private final long size;
    private final String path;
    private final String extension;

    public VideoItem(String name, String subtitle, long size, String path) {
        this.name = name;
        this.subtitle = subtitle;
        this.size = size;
        this.path = path;
        this.extension = FileUtils.getExtension(path);
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * Ignores the argument and keeps the size given to the constructor.
     */
    @Override
    public void setSize(long size) {
    }

    @Override
    public String getExtension() {
        return extension;
    }

    /**
     * Uses the caller's name rather than the file's own: name Trip and path /movies/trip.mp4 give
     * Trip.mp4 when FileUtils.getExtension returns mp4.
     */
    @Override
    public String getName() {
        return String.format("%s%s%s", getBaseName(), ".", getExtension());
    }

    @Override
    public int getType() {
        return FileTypes.VIDEO;
    }

    @Override
    public long calculateSize() {
        return size;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getBaseName() {
        return name;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Decodes a frame at MINI_KIND size on every call, with no caching; ThumbnailUtils returns
     * null when no thumbnail can be produced, so callers must handle null.
     */
    public Bitmap createThumbnail() {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

}
