/*
 * Holds an int count guarded by the object's monitor, so each operation is atomic with respect to
 * the others.
 */
package com.pelvanor.filetransferapp.util;

public class Counter {
    private int count;

    public Counter() {}

    public Counter(int count) {
        this.count = count;
    }

    public synchronized int decrement() {
        return --count;
    }

    public synchronized int subtract(int n) {
        count -= n;
        return count;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized void setCount(int count) {
        this.count = count;
    }

    /**
     * Takes at most 255 at a time. A count of 600 returns 255 and leaves 345; a count of 100
     * returns 100 and leaves 0.
     */
    public synchronized int takeBatch() {
        if (count > 255) {
            count -= 255;
            return 255;
        } else {
            return takeAll();
        }
    }

    public synchronized int takeAll() {
        int ret = count;
        count = 0;
        return ret;
    }

    public synchronized int increment() {
        return ++count;
    }
}
