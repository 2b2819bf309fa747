/*
 * Holds helpers for the transfer code: splitting paths into parent, name, base name and extension;
 * converting strings to and from big-endian 16-bit byte pairs; reading exact byte counts from
 * streams; formatting sizes; making and checking four-digit PINs; and opening files, settings
 * screens and dialogs. Its only state is the shared DecimalFormat and SecureRandom.
 */
package com.pelvanor.filetransferapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.pelvanor.filetransferapp.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

public class FileUtils {
    /**
     * Prints at most two decimals and drops trailing zeros, so 1.50 shows as 1.5.
     */
    private static final DecimalFormat sizeFormat = new DecimalFormat("#.##");
    private static final Random random = new SecureRandom();

    public static int toUnsignedInt(byte value) {
        // Adds 256 to negative bytes, so -1 becomes 255 and -128 becomes 128, giving the range 0
        // to 255.
        return value >= 0 ? value : 256 + value;
    }

    private static int readUnsignedShort(byte[] buffer, int offset) {
        // High byte first: bytes 0x12 and 0x34 give 0x1234.
        return (toUnsignedInt(buffer[offset]) << 8) | toUnsignedInt(buffer[offset + 1]);
    }

    public static String getExtension(String name) {
        StringBuilder extension = new StringBuilder();
        boolean extSeparatorFound = false;
        // Scans backwards so only the last dot counts: dir/a.tar.gz gives gz. Reaching a separator
        // first means any dot belongs to a directory, so dir.d/file and a name with no dot both
        // give an empty string.
        for (int i = name.length() - 1; i >= 0; --i) {
            char c = name.charAt(i);
            if (c == '.') {
                extSeparatorFound = true;
                break;
            } else if (c == File.separatorChar) {
                break;
            } else {
                extension.append(c);
            }
        }
        return !extSeparatorFound ? "" : extension.reverse().toString();
    }

    public static String withSuffix(String name, String suffix) {
        String extension = getExtension(name);
        String baseName = getBaseName(name);
        // The suffix goes before the extension: withSuffix("a.tar.gz", "-1") gives a.tar-1.gz, and
        // README gives README-1.
        return "".equals(extension) ? String.format("%s%s", baseName, suffix)
                : String.format("%s%s.%s", baseName, suffix, extension);
    }

    public static IntentFilter createIntentFilter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        return filter;
    }

    public static byte toByte(int value) {
        return (byte) value;
    }

    public static String randomDigits() {
        StringBuilder builder = new StringBuilder();
        // Builds four characters, each a digit 0 to 9, keeping leading zeros (for example 0427),
        // which is the form isPin accepts.
        for (int i = 0; i < 4; ++i) {
            builder.append(random.nextInt(10));
        }
        return builder.toString();
    }

    public static String readChars(byte[] buffer, int offset, int length) {
        StringBuilder builder = new StringBuilder(length);
        // length counts bytes, two per char, read high byte first as encodeChars writes them; the
        // bytes 0x00 0x48 0x00 0x69 give "Hi".
        for (int i = offset; i < offset + length; i += 2) {
            int value = readUnsignedShort(buffer, i);
            builder.append((char) value);
        }
        return builder.toString();
    }

    public static String getFileName(String path) {
        // With no separator lastIndexOf returns -1, so the whole path comes back.
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    public static String getBaseName(String name) {
        StringBuilder baseName = new StringBuilder();
        boolean extSeparatorFound = false;
        // Walks backwards collecting chars; the first dot met, which is the last one in the name,
        // throws away what was collected (the extension), and any earlier dots are kept.
        // dir/a.tar.gz gives a.tar, and a name without a dot is returned whole.
        for (int i = name.length() - 1; i >= 0; --i) {
            char c = name.charAt(i);
            if (c == '.' && !extSeparatorFound) {
                extSeparatorFound = true;
                baseName = new StringBuilder();
            } else if (c == File.separatorChar) {
                break;
            } else  {
                baseName.append(c);
            }
        }
        return baseName.reverse().toString();
    }

    public static byte[] encodeChars(String str) {
        // Two bytes per UTF-16 unit, so a surrogate pair takes four bytes.
        byte[] buffer = new byte[2 * str.length()];
        char[] charArray = str.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            char c = charArray[i];
            writeShort(c, buffer, i * 2);
        }
        return buffer;
    }

    private static void writeShort(int v, byte[] buffer, int offset) {
        buffer[offset + 0] = toByte((v >> 8) & 0xFF);
        buffer[offset + 1] = toByte((v >> 0) & 0xFF);
    }

    public static String formatSize(long size) {
        String suffix;
        double dSize;

        // Units are binary multiples: 1536 is at least 1 << 10, so it prints as 1.5 kb, and values
        // under 1024 print as whole bytes.
        if (size >= 1L << 30) {
            suffix = " GB";
            dSize = (double) size / (1L << 30);
        } else if (size >= 1L << 20) {
            suffix = " MB";
            dSize = (double) size / (1L << 20);
        } else if (size >= 1L << 10) {
            suffix = " kb";
            dSize = (double) size / (1L << 10);
        } else {
            return size + " bytes";
        }

        return sizeFormat.format(dSize) + suffix;
    }

    public static void openAppSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                .fromParts("package", activity.getPackageName(), null)));
    }

    public static void showMessage(Activity activity, int title, int msg) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setNeutralButton(R.string.ok, null)
                .create()
                .show();
    }

    public static void showConfirm(Activity activity, int title, int msg, int confirmTitle, int dismissTitle, DialogInterface.OnClickListener onConfirm, DialogInterface.OnClickListener onDismiss) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(confirmTitle, onConfirm)
                .setNegativeButton(dismissTitle, onDismiss)
                .create()
                .show();
    }

    public static void readFully(byte[] buffer, int offset, int length, InputStream in) throws IOException {
        int i = 0;
        // InputStream.read may return fewer bytes than asked for, so this loops; a return of -1 at
        // end of stream, or 0, throws IOException before length bytes are filled.
        while (i < length) {
            int r = in.read(buffer, offset + i, length - i);
            if (r <= 0)
                throw new IOException();
            i += r;
        }
    }

    public static boolean matchesKind(File file, boolean dir) {
        // A path that does not exist matches neither kind and gives false.
        return (dir && file.isDirectory()) || (!dir && file.isFile());
    }

    public static boolean matchesKind(String path, boolean dir) {
        return matchesKind(new File(path), dir);
    }

    public static void openSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    public static void openWifiSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static boolean isPin(String str) {
        if (str == null || str.length() != 4) {
            return false;
        }
        for (char c : str.toCharArray()) {
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    public static boolean openFile(String path, String extension, Context context) {
        Uri uri;

        File file = new File(path);
        boolean isApk = extension.toLowerCase().equals("apk");

        if (isApk && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            uri = Uri.fromFile(file);
        else
            uri = FileProvider.getUriForFile(context, "com.example.filetransferapp.fileprovider", file);

        Intent intent = new Intent(isApk ? Intent.ACTION_INSTALL_PACKAGE : Intent.ACTION_VIEW);
        // getMimeTypeFromExtension returns null for extensions it does not know, and the intent is
        // still built with that type.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        intent.setDataAndType(uri, mime);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Checking for a matching activity first avoids the ActivityNotFoundException that
        // startActivity throws when none exists; the caller gets false instead.
        final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if ((list != null) && (list.size() > 0)) {
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * For example /sd/x.jpg with _2 gives /sd/x_2.jpg; the path must contain a separator because
     * getParentPath relies on one.
     */
    public static String resolvePath(String path, String suffix) {
        String parentPath = getParentPath(path);
        String name = withSuffix(path, suffix);
        return String.format("%s%s%s", parentPath, File.separator, name);
    }

    public static String getParentPath(String path) {
        // Throws StringIndexOutOfBoundsException when the path has no separator, since lastIndexOf
        // returns -1.
        return path.substring(0, path.lastIndexOf(File.separatorChar));
    }

    public static byte[] intToBytes(int value) {
        // On a little-endian host the bytes are swapped first, so 1 gives 01 00 00 00; BigInteger
        // emits the shortest two's-complement form, so the array can be shorter than four bytes,
        // and 0 gives a single byte.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
            value = Integer.reverseBytes(value);
        return BigInteger.valueOf(value).toByteArray();
    }

}
