/*
 * Maps lower-case file extensions to one of five integer categories: APK, image, audio, video, and
 * MISC as the fallback. The table is filled once in a static initializer and afterwards only read
 * through getCategory, which folds case before the lookup.
 */
package com.pelvanor.filetransferapp.util;

import java.util.TreeMap;

public class FileTypes {
    /**
     * Category codes run from 1 to 5; MISC is never stored in the table and is returned only for
     * extensions the table lacks.
     */
    public static final int APK = 1;
    public static final int IMAGE = 2;
    public static final int AUDIO = 3;
    public static final int VIDEO = 4;
    public static final int MISC = 5;

    /**
     * Keys are stored without the leading dot and in lower case. Each extension maps to exactly
     * one category, so a second put for the same key would replace the first.
     */
    private static TreeMap<String, Integer> typesByExtension = new TreeMap<>();

    static {
        // Entries are grouped by category; 3gp is listed as audio, so a .3gp file is reported as
        // AUDIO, while 3g2 further down is VIDEO.
        typesByExtension.put("apk", APK);
        typesByExtension.put("jpg", IMAGE);
        typesByExtension.put("jpeg", IMAGE);
        typesByExtension.put("gif", IMAGE);
        typesByExtension.put("png", IMAGE);
        typesByExtension.put("bmp", IMAGE);
        typesByExtension.put("webp", IMAGE);
        typesByExtension.put("tiff", IMAGE);
        typesByExtension.put("tif", IMAGE);
        typesByExtension.put("mp3", AUDIO);
        typesByExtension.put("wav", AUDIO);
        typesByExtension.put("ape", AUDIO);
        typesByExtension.put("wv", AUDIO);
        typesByExtension.put("m4a", AUDIO);
        typesByExtension.put("3gp", AUDIO);
        typesByExtension.put("aa", AUDIO);
        typesByExtension.put("aac", AUDIO);
        typesByExtension.put("aax", AUDIO);
        typesByExtension.put("act", AUDIO);
        typesByExtension.put("aiff", AUDIO);
        typesByExtension.put("amr", AUDIO);
        typesByExtension.put("au", AUDIO);
        typesByExtension.put("awb", AUDIO);
        typesByExtension.put("dct", AUDIO);
        typesByExtension.put("dss", AUDIO);
        typesByExtension.put("dvf", AUDIO);
        typesByExtension.put("flac", AUDIO);
        typesByExtension.put("gsm", AUDIO);
        typesByExtension.put("iklax", AUDIO);
        typesByExtension.put("ivs", AUDIO);
        typesByExtension.put("m4b", AUDIO);
        typesByExtension.put("m4p", AUDIO);
        typesByExtension.put("mmf", AUDIO);
        typesByExtension.put("mpc", AUDIO);
        typesByExtension.put("msv", AUDIO);
        typesByExtension.put("nmf", AUDIO);
        typesByExtension.put("nsf", AUDIO);
        typesByExtension.put("oga", AUDIO);
        typesByExtension.put("mogg", AUDIO);
        typesByExtension.put("opus", AUDIO);
        typesByExtension.put("ra", AUDIO);
        typesByExtension.put("rm", AUDIO);
        typesByExtension.put("raw", AUDIO);
        typesByExtension.put("sln", AUDIO);
        typesByExtension.put("tta", AUDIO);
        typesByExtension.put("vox", AUDIO);
        typesByExtension.put("wma", AUDIO);
        typesByExtension.put("8svx", AUDIO);
        // Video containers start here; gifv counts as video even though gif above is an image.
        typesByExtension.put("mkv", VIDEO);
        typesByExtension.put("flv", VIDEO);
        typesByExtension.put("vob", VIDEO);
        typesByExtension.put("ogv", VIDEO);
        typesByExtension.put("drc", VIDEO);
        typesByExtension.put("gifv", VIDEO);
        typesByExtension.put("mng", VIDEO);
        typesByExtension.put("avi", VIDEO);
        typesByExtension.put("mts", VIDEO);
        typesByExtension.put("m2ts", VIDEO);
        typesByExtension.put("mov", VIDEO);
        typesByExtension.put("qt", VIDEO);
        typesByExtension.put("wmv", VIDEO);
        typesByExtension.put("yuv", VIDEO);
        typesByExtension.put("rmvb", VIDEO);
        typesByExtension.put("asf", VIDEO);
        typesByExtension.put("amv", VIDEO);
        typesByExtension.put("mp4", VIDEO);
        typesByExtension.put("m4v", VIDEO);
        typesByExtension.put("mpg", VIDEO);
        typesByExtension.put("mp2", VIDEO);
        typesByExtension.put("mpeg", VIDEO);
        typesByExtension.put("mpe", VIDEO);
        typesByExtension.put("mpv", VIDEO);
        typesByExtension.put("m2v", VIDEO);
        typesByExtension.put("svi", VIDEO);
        typesByExtension.put("3g2", VIDEO);
        typesByExtension.put("mxf", VIDEO);
        typesByExtension.put("roq", VIDEO);
        typesByExtension.put("nsv", VIDEO);
        typesByExtension.put("f4v", VIDEO);
        typesByExtension.put("f4p", VIDEO);
        typesByExtension.put("f4a", VIDEO);
        typesByExtension.put("f4b", VIDEO);
    }

    /**
     * Expects the extension without its dot, in the form getExtension returns; a null argument
     * throws NullPointerException from toLowerCase.
     */
    public static int getCategory(String extension) {
        // Lower-casing first lets JPG and Jpg both match the jpg key; toLowerCase uses the default
        // locale.
        Integer category = typesByExtension.get(extension.toLowerCase());
        // Extensions missing from the table fall back to MISC, so getCategory("txt") gives 5.
        return category != null ? category : MISC;
    }
}
