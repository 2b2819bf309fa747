/*
 * Presents a slice of a caller-owned byte array as an InputStream and an OutputStream without
 * copying it. load points both streams at the slice. The reader and writer then move their own
 * cursors from the slice's start to its end, where reading returns -1 and writing throws.
 */
package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MemoryPipe
{
    private final InputStream input;

    private final OutputStream output;

    private byte[] buffer;

    private int start;

    private int limit;

    private int readPos;

    private int writePos;

    public MemoryPipe()
    {
        input = new PipeReader();
        output = new PipeWriter();
    }

    public InputStream getInput()
    {
        return input;
    }

    public void load(byte[] buffer, int start, int length)
    {
        // The array is kept by reference, so later changes the caller makes to it show through the
        // reader.
        this.buffer = buffer;
        this.start = start;
        this.limit = start + length;
        rewind();
    }

    public void rewind()
    {
        readPos = writePos = start;
    }

    private class PipeReader
            extends InputStream
    {
        @Override
        public int available()
        {
            return limit - readPos;
        }

        @Override
        public int read()
        {
            // Past the slice end, read returns -1 instead of touching bytes beyond the loaded
            // length.
            if (readPos < limit)
            {
                int ret = FileUtils.toUnsignedInt(buffer[readPos]);
                ++readPos;
                return ret;
            } else return -1;
        }

        @Override
        public long skip(long n)
        {
            readPos += n;
            return n;
        }
    }

    private class PipeWriter
            extends OutputStream
    {
        @Override
        public void write(int oneByte) throws PipeFullException
        {
            // A write at or past the slice end throws PipeFullException instead of going beyond
            // limit.
            if (writePos >= limit) throw new PipeFullException();
            buffer[writePos] = FileUtils.toByte(oneByte);
            ++writePos;
        }
    }

    private class PipeFullException
            extends IOException
    {
    }
}
