/*
 * Holds caller-supplied metadata for an audio file and extracts its embedded cover art on demand;
 * only the extension is derived, taken from the path when the item is built.
 */
package com.pelvanor.filetransferapp.transfer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.pelvanor.filetransferapp.util.FileTypes;
import com.pelvanor.filetransferapp.util.FileUtils;

/**
 * An audio file whose name, subtitle, size and path come from the caller. Size is fixed, so
 * calculateSize returns the same value as getSize.
 */
public class AudioItem extends PreviewableItem {

    private final String name;
    private final String subtitle;
    private final long size;
    private final String path;
    private final String extension;

    public AudioItem(String name, String subtitle, long size, String path) {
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
     * Uses the caller's name rather than the file's own: name Song and path /music/song.mp3 give
     * Song.mp3 when FileUtils.getExtension returns mp3.
     */
    @Override
    public String getName() {
        return String.format("%s%s%s", getBaseName(), ".", getExtension());
    }

    @Override
    public int getType() {
        return FileTypes.AUDIO;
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
     * Reads the embedded picture through MediaMetadataRetriever and decodes it. Returns null when
     * the file has no picture, and BitmapFactory also returns null for bytes it cannot decode;
     * setDataSource throws IllegalArgumentException for a path it cannot open.
     */
    public Bitmap extractCover() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        byte[] rawArt = retriever.getEmbeddedPicture();
        if (rawArt != null) {
            return BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length);
        } else {
            return null;
        }
    }

}
