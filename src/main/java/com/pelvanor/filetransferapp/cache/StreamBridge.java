/*
 * Works as an in-memory FIFO of bytes with a stream at each end. Bytes written to the output are
 * appended to the deque's tail and later read from its head through the input.
 */
package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.collections.ByteDeque;
import com.pelvanor.filetransferapp.util.FileUtils;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamBridge
{
    private final ByteDeque buffer;

    private InputStream input;

    private OutputStream output;

    public StreamBridge()
    {
        this.input = new BufferReader();
        this.output = new BufferWriter();
        buffer = new ByteDeque();
    }

    /**
     * Drops all buffered bytes, so isEmpty is true afterwards.
     */
    public void reset()
    {
        buffer.clear();
    }

    public InputStream getInput()
    {
        return input;
    }

    public OutputStream getOutput()
    {
        return output;
    }

    public boolean isEmpty()
    {
        return getBufferedCount() <= 0;
    }

    public int getBufferedCount()
    {
        return buffer.size();
    }

    private class BufferReader
            extends InputStream
    {
        @Override
        public int available()
        {
            return buffer.size();
        }

        @Override
        public int read()
        {
            return FileUtils.toUnsignedInt(buffer.pop());
        }
    }

    private class BufferWriter
            extends OutputStream
    {
        @Override
        public void write(int oneByte)
        {
            buffer.offerLast(FileUtils.toByte(oneByte));
        }
    }

}
