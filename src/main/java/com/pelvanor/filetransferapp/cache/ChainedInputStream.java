/*
 * Presents a queue of input streams as one stream, read in queue order. A stream leaves the queue
 * as soon as its available() count drops to zero after a read or skip, so available() sums only
 * the queued streams and read() returns -1 once the queue is empty.
 */
package com.pelvanor.filetransferapp.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

public class ChainedInputStream extends InputStream {

    Queue<InputStream> streams = new LinkedList<>();

    public void clearStreams() {
        streams.clear();
    }

    /**
     * Checks available() when the stream is added, so a stream that reports zero bytes at this
     * moment is never read.
     */
    public void addStream(InputStream in) throws IOException {
        // empty streams are not queued
        if (in.available() > 0) {
            streams.add(in);
        }
    }

    @Override
    public int available() throws IOException {
        int total = 0;
        for (InputStream in : streams) {
            total += in.available();
        }
        return total;
    }

    @Override
    public void close() {
        clearStreams();
    }

    @Override
    public int read() throws IOException {
        if (!streams.isEmpty()) {
            InputStream in = streams.element();
            int data = in.read();
            // Drops the head once it reports nothing left, so the next read moves on to the
            // following stream.
            if (in.available() <= 0) {
                streams.remove();
            }
            return data;
        }
        return -1;
    }

    @Override
    public long skip(long n) throws IOException {
        long remaining = n;
        while (remaining > 0 && !streams.isEmpty()) {
            InputStream in = streams.element();
            // Skips at most what the head reports as available. If each skip succeeds in full, n =
            // 10 over heads of 4 and 8 bytes skips 4, then 6, and returns 10; n <= 0 returns 0.
            remaining -= in.skip(Math.min(in.available(), remaining));
            if (in.available() <= 0) {
                streams.remove();
            }
        }
        return n - remaining; // number of bytes skipped
    }

}
