/*
 * Keeps a session's progress counters: items sent, received and removed, and bytes transferred
 * against a byte total. Every changing method except reset calls the optional listener directly.
 * That call happens on the calling thread while the tracker's lock is held.
 */
package com.pelvanor.filetransferapp.transfer;

public class ProgressTracker {
    private int sentCount, receivedCount, removedCount;
    private long bytesTransferred, bytesTotal;

    private final ProgressListener listener;

    public ProgressTracker(ProgressListener listener) {
        this.listener = listener;
    }

    private void notifyListener() {
        if (listener != null) listener.onProgress(this);
    }

    public synchronized int getReceivedCount() {
        return receivedCount;
    }

    public synchronized void addTransferred(long bytes) {
        bytesTransferred += bytes;
        notifyListener();
    }

    public synchronized void removeBytes(long transferred, long size) {
        ++removedCount;
        bytesTransferred -= transferred;
        bytesTotal -= size;
        notifyListener();
    }

    /**
     * This method is not synchronized itself; it reads the task before removeBytes takes the lock.
     * A size of zero or less, such as -1 while unknown, subtracts nothing from the total.
     */
    public void removeTask(TransferTask task) {
        long size = task.item.getSize();
        removeBytes(task.getTransferred(), size > 0L ? size : 0L);
    }

    public synchronized int getSentCount() {
        return sentCount;
    }

    public synchronized void addToTotal(long bytes) {
        bytesTotal += bytes;
        notifyListener();
    }

    public synchronized long getBytesTransferred() {
        return bytesTransferred;
    }

    public synchronized long getBytesTotal() {
        return bytesTotal;
    }

    public synchronized void incrementSent() {
        sentCount += 1;
        notifyListener();
    }

    public synchronized void incrementReceived() {
        receivedCount += 1;
        notifyListener();
    }

    public synchronized boolean isPending() {
        // Pending while received items outnumber sent plus removed. Example: 5 received, 3 sent
        // and 1 removed is pending, but with 4 sent it is not.
        return sentCount + removedCount < receivedCount;
    }

    /**
     * Clears every counter without notifying the listener.
     */
    public synchronized void reset() {
        sentCount = receivedCount = removedCount = 0;
        bytesTotal = bytesTransferred = 0L;
    }

    public interface ProgressListener {
        void onProgress(ProgressTracker progress);
    }
}
