/*
 * Describes an image whose base name, subtitle, size and path come from the caller rather than
 * from disk; only the extension is taken from the path. The size is fixed because setSize does
 * nothing. getThumbnail decodes the file at path, reduced by a power-of-two sample size.
 */
package com.pelvanor.filetransferapp.transfer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvanor.filetransferapp.util.FileTypes;
import com.pelvanor.filetransferapp.util.FileUtils;

public class ImageItem extends PreviewableItem {
    private final String baseName;
    private final String subtitle;
    private final long size;
    private final String path;
    private final String extension;

    public ImageItem(String baseName, String subtitle, long size, String path) {
        this.baseName = baseName;
        this.subtitle = subtitle;
        this.size = size;
        this.path = path;
        this.extension = FileUtils.getExtension(path);
    }

    private Bitmap decodeSampled(String filename, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the bounds into options; the second decodes the pixels with
        // the sample size chosen from those bounds.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        final int width = options.outWidth, height = options.outHeight;

        int pow2 = 1;
        // Doubles while both scaled sides still reach the requested size. Example: 4000x3000
        // requested at 500x500 steps 1, 2, 4, 8 and stops at 8, where the height would be 375.
        while (width / pow2 >= reqWidth && height / pow2 >= reqHeight)
            pow2 *= 2;

        options.inSampleSize = pow2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    @Override
    public long calculateSize() {
        return size;
    }

    public Bitmap getThumbnail(int width, int height) {
        return decodeSampled(path, width, height);
    }

    /**
     * Ignored; the size passed to the constructor is kept.
     */
    @Override
    public void setSize(long size) {
    }

    @Override
    public String getExtension() {
        return extension;
    }

    @Override
    public String getName() {
        // Uses the base name passed in, not the file name inside path, so the two may differ.
        return String.format("%s%s%s", getBaseName(), ".", getExtension());
    }

    @Override
    public int getType() {
        return FileTypes.IMAGE;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getBaseName() {
        return baseName;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }
}
