/*
 * Describes a local file or directory for transfer. The name, absolute path, type and directory
 * flag are read once in the constructor. A plain file's size is its length at that moment, while a
 * directory's size stays -1 until calculateSize sums its tree and caches the result.
 */
package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.collections.ArrayIterator;
import com.pelvanor.filetransferapp.util.FileTypes;
import com.pelvanor.filetransferapp.util.FileUtils;

import java.io.File;
import java.util.Stack;

public class FileItem extends TransferItem {
    private final String name, path;

    /** Size in bytes, or -1 while unknown. */
    private long size = -1;
    private final boolean directory;
    private final int type;

    public FileItem(File file) {
        this.directory = file.isDirectory();
        this.name = file.getName();
        this.path = file.getAbsolutePath();
        if (!directory)
            size = file.length();
        // Directories always get MISC; only plain files are categorised by extension.
        type = directory ? FileTypes.MISC : FileTypes.getCategory(getExtension());
    }

    @Override
    public long calculateSize() {
        // A directory whose size was already computed, or set through setSize, is not walked
        // again.
        if (!directory || size >= 0)
            return size;

        File root = new File(path);

        long total = 0L;
        Stack<ArrayIterator<File>> stack = new Stack<>();
        File[] files = root.listFiles();
        // A directory that cannot be listed returns -1 without caching it, so a later call tries
        // again. The same holds for any subdirectory that cannot be listed.
        if (files == null) return -1L;
        ArrayIterator<File> iterator = new ArrayIterator<>(files);

        // depth-first walk over the directory tree, summing file lengths
        outer: while (true) {
            // Entering a subdirectory pushes its iterator and restarts here. The parent's iterator
            // stays below it and resumes once the child's is used up and popped.
            stack.add(iterator);
            while (!stack.empty()) {
                // An interrupt discards the partial total and returns the still negative size;
                // Thread.interrupted also clears the interrupt flag.
                if (Thread.interrupted())
                    return size;
                ArrayIterator<File> current = stack.peek();
                if (current.hasNext()) {
                    File next = current.next();
                    if (next.isDirectory()) {
                        files = next.listFiles();
                        if (files == null) return -1L;
                        iterator = new ArrayIterator<>(files);
                        continue outer;
                    }
                    // Only file lengths are counted. Example: files of 10 and 20 bytes plus a
                    // subfolder holding one 5-byte file give 35.
                    total += next.length();
                    continue;
                }
                stack.pop();
            }
            size = total;
            return size;
        }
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
        return path;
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
