package com.pelvanor.filetransferapp.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the phone's media store, a system provider that Robolectric does not hold: answers
 * queries on MediaStore's external images, audio and video (and one row by id) with rows computed
 * from the files under the emulated external storage, as the media scanner would index them
 * (kind by extension, title = name without extension, bucket and album = folder name). Honours the
 * projection and a sort order of columns or LOWER(column); ignores selections. Register it with
 * {@code Robolectric.setupContentProvider(DeviceMediaStore.class, "media")}.
 */
public class DeviceMediaStore extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.Audio.AudioColumns.ALBUM};
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp"),
            AUDIO = Arrays.asList("mp3", "m4a", "ogg", "wav", "flac", "aac"),
            VIDEO = Arrays.asList("mp4", "3gp", "mkv", "webm");

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> segments = uri.getPathSegments(); // external, images|audio|video, media[, id]
        List<String> kind = segments.get(1).equals("images") ? IMAGES : segments.get(1).equals("audio") ? AUDIO : VIDEO;
        List<Object[]> rows = new ArrayList<>();
        scan(Environment.getExternalStorageDirectory(), kind, rows);
        if (segments.size() > 3) rows.removeIf(row -> !row[0].toString().equals(segments.get(3)));
        if (sortOrder != null) rows.sort(order(sortOrder));
        List<String> all = Arrays.asList(COLUMNS);
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row[all.indexOf(columns[i])];
            cursor.addRow(values);
        }
        return cursor;
    }

    private static void scan(File dir, List<String> kind, List<Object[]> rows) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            if (f.isDirectory()) scan(f, kind, rows);
            else if (dot > 0 && kind.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                String folder = f.getParentFile().getName();
                rows.add(new Object[]{(long) (f.getPath().hashCode() & 0x7fffffff), f.getPath(), name,
                        name.substring(0, dot), f.length(), folder, folder});
            }
        }
    }

    private static Comparator<Object[]> order(String sortOrder) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String term : sortOrder.split(",")) {
            String column = term.trim().replaceAll("(?i)^LOWER\\((.*)\\)$", "$1");
            boolean lower = !column.equals(term.trim());
            int i = Arrays.asList(COLUMNS).indexOf(column);
            order = order.thenComparing(row -> {
                String value = String.valueOf(row[i]);
                return lower ? value.toLowerCase(Locale.ROOT) : value;
            });
        }
        return order;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
