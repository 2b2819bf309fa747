package com.pelvanor.filetransferapp.collections;

import java.io.Serializable;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A resizable circular-array queue of bytes. It grows as necessary and is not thread-safe.
 */
public class ByteDeque implements Cloneable, Serializable {

    /**
     * Index of the next element to be removed
     */
    private int head;
    /**
     * Index of next element to be enqueued
     */
    private int tail;

    /**
     * The array holding elements.
     * Its length is always a power of 2, so indices wrap around using a bitwise and
     */
    private byte[] buffer;

    /**
     * Doubles the size of the array; used when tail == head
     */
    private void grow() {
        // Called only when the buffer is full. For example, with length 16 and head 5, headToEnd is
        // 11: buffer[5..16) goes to newBuffer[0..11) and buffer[0..5) to newBuffer[11..16), then
        // head becomes 0 and tail 16 in an array of 32.
        final int oldHead = head, oldLength = buffer.length, headToEnd = oldLength - oldHead;
        final int newLength = oldLength << 1;
        // The length doubles past 2^30 into a negative int, so growth stops there.
        if (newLength < 0) throw new IllegalStateException("Sorry, deque too big");
        byte[] newBuffer = new byte[newLength];
        System.arraycopy(buffer, oldHead, newBuffer, 0, headToEnd);
        System.arraycopy(buffer, 0, newBuffer, headToEnd, oldHead);
        buffer = newBuffer;
        head = 0;
        tail = oldLength;
    }

    public ByteDeque() {
        buffer = new byte[1 << 4]; // Initial capacity; must be a power of 2
    }

    public void clear() {
        // The buffer keeps its size and old bytes; only the indices are reset.
        if (head != tail) {
            head = tail = 0;
        }
    }

    public boolean offerLast(byte b) {
        addLast(b);
        return true;
    }

    public void addLast(byte b) {
        buffer[tail] = b;
        // Growing as soon as the deque fills means head == tail always means empty, never full.
        if ((tail = (tail + 1) & (buffer.length - 1)) == head)
            grow();
    }

    public boolean isEmpty() {
        return head == tail;
    }

    public byte pop() {
        return removeFirst();
    }

    @Override
    public ByteDeque clone() {
        try {
            ByteDeque result = (ByteDeque) super.clone();
            // The buffer is copied, so the clone and the original do not share storage.
            result.buffer = Arrays.copyOf(buffer, buffer.length);
            return result;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    public byte removeFirst() {
        if (isEmpty())
            throw new NoSuchElementException();
        final byte b = buffer[head];
        head = (head + 1) & (buffer.length - 1);
        return b;
    }

    public int size() {
        // The mask handles wraparound. With length 16, head 14 and tail 3, (3 - 14) & 15 = 5.
        return (tail - head) & (buffer.length - 1);
    }
}
