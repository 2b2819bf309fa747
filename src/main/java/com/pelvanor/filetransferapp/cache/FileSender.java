/*
 * Turns a directory tree into a byte stream that read hands out in pieces of the caller's size,
 * using the same entry codes as the receiver. A stack holds one iterator per directory level. Each
 * entry's code, name and, for files, size are encoded into headerBuffer, which read always empties
 * before going on. File content is then copied straight from the open file. When a directory's
 * iterator runs out, an end code is emitted and its level popped. The base directory itself gets
 * no header, only the final end code, after which isFinished is true.
 */
package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.collections.ArrayIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Stack;

public class FileSender
{
    /**
     * One iterator per open directory level, with the base directory at the bottom.
     */
    private Stack<Iterator<File>> pending;

    private FileInputStream currentStream;

    private long fileSize;

    private long bytesSent;

    /**
     * Counts file content bytes only, not header bytes, and is not cleared by reset.
     */
    private long totalBytes;

    private StreamBridge headerBuffer;

    public FileSender(String baseDir) throws FileNotFoundException
    {
        pending = new Stack<>();
        headerBuffer = new StreamBridge();
        File dir = new File(baseDir);
        if (!dir.isDirectory()) throw new FileNotFoundException();
        pending.push(new ArrayIterator<>(dir.listFiles()));
    }

    private void startFile(long size)
    {
        fileSize = size;
        bytesSent = 0;
    }

    private void openFile(File file) throws FileNotFoundException
    {
        startFile(file.length());
        currentStream = new FileInputStream(file);
    }

    private void readFully(byte[] buffer, int offset, int length) throws IOException
    {
        int totalRead = 0;
        while (totalRead < length)
        {
            int r = currentStream.read(buffer, offset + totalRead, length - totalRead);
            // A file that ends before its recorded length is an error.
            if (r < 0) throw new IOException("--");
            totalRead += r;
        }
    }

    private void closeCurrent()
    {
        try
        {
            currentStream.close();
        } catch (IOException ignored)
        {
        }
        currentStream = null;
    }

    private long remaining()
    {
        return (fileSize - bytesSent);
    }

    private boolean isFileDone()
    {
        return bytesSent >= fileSize;
    }

    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int totalRequested) throws IOException
    {
        int totalRead = 0;
        // Keeps going while directories remain or header bytes wait to be copied, so the final end
        // code is still delivered after the last pop.
        while (totalRead < totalRequested && (!pending.empty() || !headerBuffer.isEmpty()))
        {
            if (headerBuffer.isEmpty())
            {
                if (currentStream != null)
                {
                    // Never reads past the size recorded when the file was opened.
                    int stillNeeded = (int) Math.min(totalRequested - totalRead, remaining());
                    readFully(buffer, offset + totalRead, stillNeeded);
                    totalRead += stillNeeded;
                    bytesSent += stillNeeded;
                    totalBytes += stillNeeded;
                    // A zero-length file is closed on its first pass, since 0 >= 0.
                    if (isFileDone()) closeCurrent();
                } else
                {
                    OutputStream outputStream = headerBuffer.getOutput();
                    Iterator<File> iterator = pending.peek();
                    if (iterator.hasNext())
                    {
                        File file = iterator.next();
                        if (file == null) throw new IOException("Null file");
                        boolean dir;
                        if (file.isFile()) dir = false;
                        else if (file.isDirectory()) dir = true;
                        else throw new IOException("Invalid file");
                        // Header codes: 1 file, 2 directory, 3 end of directory
                        outputStream.write((dir ? 2 : 1));
                        ProtocolCodec.CodecResult result = ProtocolCodec.writeValue(Command.ValueType.STRING_VARIABLE_LENGTH,
                                file.getName(), outputStream);
                        if (result != ProtocolCodec.CodecResult.DONE) throw new IOException();
                        if (dir)
                        {
                            File[] files = file.listFiles();
                            if (files == null) throw new IOException("Inaccessible");
                            // The directory's children are listed next, and its end code follows
                            // when this iterator runs out.
                            pending.add(new ArrayIterator<>(files));
                        } else
                        {
                            result = ProtocolCodec.writeValue(Command.ValueType.LONG, file.length(),
                                    outputStream);
                            if (result != ProtocolCodec.CodecResult.DONE) throw new IOException();
                            openFile(file);
                        }
                    } else
                    {
                        outputStream.write(3);
                        pending.pop();
                    }
                }
            } else
            {
                // Header bytes are copied before anything else, bounded by the room left in the
                // caller's buffer.
                int buffered = Math.min(headerBuffer.getBufferedCount(),
                        totalRequested - totalRead);
                headerBuffer.getInput().read(buffer, offset + totalRead, buffered);
                totalRead += buffered;
            }
        }
        return totalRead;
    }

    public void reset()
    {
        if (currentStream != null) closeCurrent();
        pending.clear();
        headerBuffer.reset();
    }

    public long getTotalBytes()
    {
        return totalBytes;
    }

    public boolean isFinished()
    {
        return pending.empty() && headerBuffer.isEmpty();
    }
}
