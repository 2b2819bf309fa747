/*
 * Tracks one item's transfer: byte counters, a status that listeners hear about, a separate phase,
 * and failure reasons. Counters, status and failures are guarded by the task's own lock, while the
 * weakly held listener is read and replaced under the item's lock. Notifying methods release the
 * task lock before they take the item lock, and post their updates to the given main handler. A
 * cancel is first stored as a pending failure that getFailure and getDisplayStatus already report,
 * and commitFailure later makes it the real status.
 */
package com.pelvanor.filetransferapp.transfer;

import android.os.Handler;
import android.view.View;

import com.pelvanor.filetransferapp.util.CountedRunnable;

import java.lang.ref.WeakReference;

public class TransferTask extends TransferEntry {
    public final TransferItem item;
    /**
     * transferred counts the bytes moved so far. offset is a separate count that getBytesLeft
     * measures from, set or increased on its own.
     */
    private long transferred = 0, offset = 0;

    /**
     * Weak references, so the task does not keep a listener or view alive; both start out empty.
     */
    private WeakReference<TaskListener> listenerRef = new WeakReference<>(null);
    private WeakReference<View> viewRef = new WeakReference<>(null);

    /**
     * Status changes made through setStatus and fail post a notification, while phase changes
     * never do.
     */
    private TaskStatus status, phase;
    /**
     * failure is the committed reason, error is what setErrorReason stores alongside phase, and
     * pendingFailure waits for commitFailure.
     */
    private TaskFailureReason failure, error, pendingFailure;

    private final Runnable statusNotifier = () -> {
        TransferTask.TaskListener listener = this.listener();
        if (listener != null) {
            listener.onStatusChanged(this);
        }
    };
    /**
     * Progress goes through a CountedRunnable posted with postWhenIdle, unlike the plain posts
     * used for status and byte changes.
     */
    private final CountedRunnable progressNotifier = new CountedRunnable(() -> {
        TransferTask.TaskListener listener = this.listener();
        if (listener != null) {
            listener.onCountedProgress(this);
        }
    });
    private final Runnable bytesNotifier = () -> {
        TransferTask.TaskListener listener = this.listener();
        if (listener != null) {
            listener.onBytesChanged(this);
        }
    };

    public TransferTask(Direction direction, TransferItem item) {
        super(direction);
        this.item = item;
        status = phase = TaskStatus.INIT;
    }

    /**
     * Takes the item's lock, the same one setListener uses. Java locks are reentrant, so calling
     * this inside synchronized (item) does not block.
     */
    private TaskListener listener() {
        synchronized (item) {
            return listenerRef.get();
        }
    }

    @Override
    public int getKind() {
        // TransferSession.cancelTransfer casts an entry to TransferTask only when it returns this
        // value.
        return 1;
    }

    public void addOffset(long bytes) {
        synchronized (this) {
            offset += bytes;
        }
    }

    public void addTransferred(long bytes, Handler mainHandler) {
        // The counter is updated under the task lock, which is released before the item lock is
        // taken to check the listener.
        synchronized (this) {
            transferred += bytes;
        }
        synchronized (item) {
            // Nothing is posted while no listener is set, so progress made before setListener
            // produces no update.
            if (listener() != null) progressNotifier.postWhenIdle(mainHandler);
        }
    }

    public void setView(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    public void setListener(TaskListener listener) {
        synchronized (item) {
            this.listenerRef = new WeakReference<>(listener);
        }
    }

    public void setErrorReason(TaskFailureReason error) {
        synchronized (this) {
            // Marks only phase as failed; status, and what getFailure returns, stay unchanged.
            phase = TaskStatus.FAILED;
            this.error = error;
        }
    }

    public void fail(TaskFailureReason failure, Handler mainHandler) {
        synchronized (this) {
            // Sets the final status at once, unlike setPendingFailure. A pending failure recorded
            // earlier still takes precedence in getFailure.
            this.status = TaskStatus.FAILED;
            this.failure = failure;
        }
        synchronized (item) {
            if (listener() != null) mainHandler.post(statusNotifier);
        }
    }

    public void setPhase(TaskStatus phase) {
        synchronized (this) {
            this.phase = phase;
        }
    }

    public void setStatus(TaskStatus status, Handler mainHandler) {
        synchronized (this) {
            this.status = status;
        }
        synchronized (item) {
            if (listener() != null) mainHandler.post(statusNotifier);
        }
    }

    /**
     * Posts no notification. If nothing is pending, status still becomes FAILED and failure
     * becomes null.
     */
    public void commitFailure() {
        synchronized (this) {
            status = TaskStatus.FAILED;
            failure = pendingFailure;
            pendingFailure = null;
        }
    }

    public void setOffset(long offset) {
        synchronized (this) {
            this.offset = offset;
        }
    }

    public void updateSize(long size, Handler mainHandler) {
        synchronized (this) {
            // setSize runs under the task lock rather than the item lock. For an ImageItem it
            // changes nothing, but the listener is still told.
            item.setSize(size);
        }
        synchronized (item) {
            if (listener() != null) mainHandler.post(bytesNotifier);
        }
    }

    public void setPendingFailure(TransferTask.TaskFailureReason reason, Handler mainHandler) {
        synchronized (this) {
            pendingFailure = reason;
        }
        synchronized (item) {
            if (listener() != null)
                mainHandler.post(statusNotifier);
        }
    }

    public long getTransferred() {
        synchronized (this) {
            return transferred;
        }
    }

    public long getRemaining() {
        synchronized (this) {
            // Relies on item.getSize, so a size of -1 while unknown gives a negative result.
            // Example: size 100 with 40 transferred leaves 60.
            return item.getSize() - transferred;
        }
    }

    public TaskStatus getStatus() {
        synchronized (this) {
            return status;
        }
    }

    public TaskFailureReason getFailure() {
        synchronized (this) {
            return pendingFailure != null ? pendingFailure : failure;
        }
    }

    public long getBytesLeft() {
        synchronized (this) {
            // Works like getRemaining, but measured from offset instead of transferred.
            return item.getSize() - offset;
        }
    }

    public TaskStatus getPhase() {
        synchronized (this) {
            return phase;
        }
    }

    public TaskStatus getDisplayStatus() {
        synchronized (this) {
            // A pending cancel already shows as FAILED before commitFailure makes it the real
            // status.
            return pendingFailure != null ? TaskStatus.FAILED : status;
        }
    }

    public TaskFailureReason getPendingFailure() {
        synchronized (this) {
            return pendingFailure;
        }
    }

    public View getView() {
        return viewRef.get();
    }

    public enum TaskStatus {
        INIT,
        CALCULATING_SIZE,
        RUNNING,
        COMPLETED,
        FAILED
    }

    public enum TaskFailureReason {
        INACCESSIBLE,
        DISCONNECTED,
        INSUFFICIENT_STORAGE,
        USER_ACTION,
        UNKNOWN,
        UNABLE_TO_WRITE
    }

    public interface TaskListener {
        void onStatusChanged(TransferTask task);
        void onCountedProgress(TransferTask task);
        void onBytesChanged(TransferTask task);
    }
}
