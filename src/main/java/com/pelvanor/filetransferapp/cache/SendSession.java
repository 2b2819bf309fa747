/*
 * Runs every write to one output stream on its own HandlerThread. Callers queue command ids, lists
 * of transfer entries and feedback operations. Each pass of processQueue sends those control
 * messages, or, when none are waiting, one chunk of the task at position 1 of transfers. Passes
 * re-post themselves until nothing is left, and then the buffered stream is flushed.
 * Acknowledgements come in through the responder, which settles tasks at position 0 and reports
 * progress and status changes on callbackHandler. Identical consecutive feedback requests merge
 * into one counter, which updateState drains into the shared SendState before each feedback write.
 */
package com.pelvanor.filetransferapp.cache;

import android.os.Handler;
import android.os.HandlerThread;

import com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult;
import com.pelvanor.filetransferapp.collections.MultiQueue;
import com.pelvanor.filetransferapp.transfer.ProgressTracker;
import com.pelvanor.filetransferapp.transfer.TransferEntry;
import com.pelvanor.filetransferapp.transfer.TransferSession.CancelHandler;
import com.pelvanor.filetransferapp.transfer.TransferSession.ErrorReason;
import com.pelvanor.filetransferapp.transfer.TransferSession.SessionException;
import com.pelvanor.filetransferapp.transfer.TransferTask;
import com.pelvanor.filetransferapp.transfer.TransferTask.TaskFailureReason;
import com.pelvanor.filetransferapp.transfer.TransferTask.TaskStatus;
import com.pelvanor.filetransferapp.util.Counter;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.DONE;
import static com.pelvanor.filetransferapp.cache.ProtocolCodec.mapException;
import static com.pelvanor.filetransferapp.cache.ProtocolCodec.mapResult;
import static com.pelvanor.filetransferapp.cache.ProtocolSpecs.getAuthPinFields;
import static com.pelvanor.filetransferapp.cache.ProtocolSpecs.getAuthResultFields;
import static com.pelvanor.filetransferapp.cache.ProtocolSpecs.getValidatorFields;
import static com.pelvanor.filetransferapp.cache.ProtocolSpecs.handshakeFields;

/**
 * <p>Sends commands, feedback and transfer data over an output stream on a dedicated thread
 */
public class SendSession {

    private final HandlerThread thread;
    private final Handler workHandler;
    private final Handler callbackHandler;
    /**
     * Counts processRunnable posts that are queued or running; schedulePump keeps it at two or
     * fewer.
     */
    private final Counter pendingPosts = new Counter();
    private final SendListener callback;
    private final OutputStream output;

    //Interaction methods
    private final SendRequester requester = new SendRequester();
    private void enqueueOperation(int type) {
        enqueueOperation(type, 0);
    }
    private void enqueueOperation(int type, int arg) {
        addOperation(type, arg, 0);
    }
    /**
     * A request whose type and both arguments match the tail only raises the tail's counter, so
     * repeated identical requests become one entry. A different request is appended. If the head
     * is already drained to zero, it is then dropped, so isOperationIdle sees the new work. The
     * removal happens only after the add, so the list is never left empty.
     */
    private void addOperation(int type, int firstArg, int secondArg) {
        synchronized (operations) {
            PendingOperation last = operations.getLast();
            if (last.type != type || last.firstArg != firstArg || last.secondArg != secondArg) {
                operations.add(new PendingOperation(type, firstArg, secondArg));
                if (operations.element().counter.getCount() <= 0) {
                    operations.remove();
                }
            } else {
                last.counter.increment();
            }
        }
        schedulePump();
    }

    //Feedback
    private final Counter unansweredMessages = new Counter();
    private Receiver.ProgressListener responder;

    //Transfer queue
    private final LinkedList<PendingOperation> operations = new LinkedList<>();
    /**
     * Every access is synchronized on the queue itself: queueCommand adds and the work thread
     * removes.
     */
    private final Queue<Integer> commandQueue = new LinkedList<>();
    /**
     * One instance, refilled by updateState before each feedback write and then encoded as the
     * FEEDBACK value.
     */
    private final SendState state = new SendState();
    /**
     * Stays -1 until setClientId; the auth and validator field layouts are chosen from it.
     */
    private int clientId = -1;
    private String deviceName;
    /**
     * queueTransfers adds lists here and sendTransfers polls one per pass.
     */
    private Queue<List<TransferEntry>> transferQueue = new ConcurrentLinkedQueue<>();
    /**
     * sendCurrentTransfer reads the head at position 1 and moves it on with takeAndDemote(1) once
     * its phase is no longer RUNNING. The responder reads and removes at position 0.
     */
    private MultiQueue<TransferTask> transfers = new MultiQueue<>(2);
    private Connection listeners;

    //Transfer buffers
    private final byte[] buffer = new byte[64 * 1024];
    /**
     * Open only while a file task is RUNNING; closeInput closes it and clears the field.
     */
    private FileInputStream inputStream;
    /**
     * Open only while a directory task is RUNNING; closeChunkReader resets it and clears the
     * field.
     */
    private FileSender chunkReader;

    /**
     * Initializes the sending operations and starts the sending thread
     * @param callbackHandler the thread handler for invoking the listeners
     * @param output the output stream for writing out data
     * @param callback the callback for sending events
     * @param listeners the cancel handler and progress tracker
     */
    public SendSession(Handler callbackHandler, OutputStream output, SendListener callback, Connection listeners) {
        // This drained first entry keeps operations non-empty, so getLast and element never fail,
        // while isOperationIdle still reports idle.
        PendingOperation initialOp = new PendingOperation(2);
        initialOp.counter.takeAll();
        operations.add(initialOp);

        this.thread = new HandlerThread("SendOperations");
        this.thread.start();
        this.listeners = listeners;
        this.callback = callback;
        this.callbackHandler = callbackHandler;
        // Writes are buffered. The stream is flushed only when processQueue runs out of work or
        // when dispatch finishes an auth message.
        this.output = new BufferedOutputStream(output, 128 * 1024 + 2);

        // Applies acknowledgements. commandByte says which kind of message is being answered and
        // count how many units the reply covers. Tasks are settled strictly in order from position
        // 0 of transfers.
        this.responder = (commandByte, count, firstArg, secondArg) -> {
            // Every reply gives back count units to unansweredMessages, which expectReply raises
            // by one per message sent.
            unansweredMessages.subtract(count);
            // Code 233 only adjusts unansweredMessages and touches no task.
            if (commandByte == 233) {
                return;
            }
            if (commandByte == 2) {
                TransferTask task = transfers.peekFrom(0);
                // Identical acks merge across file boundaries, so a batch can reach past the head
                // task's last chunk: the head then takes its own chunks and completes, and the rest
                // of the batch goes on to the tasks after it.
                long chunks;
                // Example: a head task with 100000 bytes remaining needs (100000 + 65535) / 65536
                // = 2 chunks, so a batch with count 5 completes it and passes 3 to the next task.
                while (count > (chunks = (task.getRemaining() + 64 * 1024 - 1) / (64 * 1024))) {
                    count -= chunks;
                    listeners.progressTracker.addTransferred(task.getRemaining());
                    task.addTransferred(task.getRemaining(), callbackHandler);
                    task.setStatus(TaskStatus.COMPLETED, callbackHandler);
                    listeners.progressTracker.incrementSent();
                    transfers.takeBlocking(0);
                    task = transfers.peekFrom(0);
                }
                // A task's first acknowledgement moves it from INIT to RUNNING before any progress
                // is added.
                if (task.getStatus() == TaskStatus.INIT) {
                    task.setStatus(TaskStatus.RUNNING, callbackHandler);
                }
                long total = task.getRemaining();
                // Progress counts whole 64 KiB chunks, capped at the file size: count = 3 gives
                // 196608 bytes.
                long done = count * 64 * 1024;
                task.addTransferred(Math.min(done, total), callbackHandler);
                listeners.progressTracker.addTransferred(Math.min(done, total));
                // Example: 196608 acked bytes against 300000 remaining leaves the task open;
                // against 150000 remaining, 150000 is added and the task completes.
                if (done < total) {
                    return;
                }
                task.setStatus(TaskStatus.COMPLETED, callbackHandler);
            } else if (commandByte == 7 || commandByte == 3) {
                TransferTask task = transfers.peekFrom(0);
                if (task.getStatus() == TaskStatus.INIT) {
                    task.setStatus(TaskStatus.RUNNING, callbackHandler);
                }
                // Progress for codes 3 and 7 is count * secondArg bytes, e.g. 4 * 1000 = 4000.
                long done = count * secondArg;
                task.addTransferred(done, callbackHandler);
                listeners.progressTracker.addTransferred(done);
                //Only 3 ends the stream
                if (commandByte != 3) {
                    return;
                }
                task.setStatus(TaskStatus.COMPLETED, callbackHandler);
            } else {
                // Codes 5 and 6 settle count tasks in order; any other code ends the session with
                // UNSUPPORTED_OPERATION.
                for (int i = 0; i < count; i++) {
                    TransferTask task = transfers.peekFrom(0);
                    if (commandByte == 5) {
                        task.fail(ErrorCodes.fromCode(firstArg), callbackHandler);
                        listeners.progressTracker.removeTask(task);
                    } else if (commandByte == 6) {
                        task.setStatus(TaskStatus.COMPLETED, callbackHandler);
                        listeners.progressTracker.incrementSent();
                    } else {
                        throw new SessionException(ErrorReason.UNSUPPORTED_OPERATION);
                    }
                    transfers.takeBlocking(0);
                }
                return;
            }
            // Reached only after code 2 or 3 has completed the head task; it is counted as sent
            // and removed from position 0.
            listeners.progressTracker.incrementSent();
            transfers.takeBlocking(0);
        };

        // getLooper returns null for a thread that is not alive, so the thread is started first.
        this.workHandler = new Handler(this.thread.getLooper());
        // Closes the stream and quits the looper. Because stop posts it, it runs after the posts
        // already queued on workHandler.
        this.shutdownRunnable = () -> {
            try {
                this.output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.thread.quit();
        };
    }

    /**
     * One kind of feedback request, with a counter of how many identical requests are still
     * unsent. updateState takes them out in batches.
     */
    private static class PendingOperation {
        private final int type,
                firstArg,
                secondArg;
        private final Counter counter;
        private PendingOperation(int type) {
            this(type, 0, 0);
        }
        private PendingOperation(int type, int firstArg, int secondArg) {
            this.type = type;
            this.firstArg = firstArg;
            this.secondArg = secondArg;
            this.counter = new Counter(1);
        }
    }

    /**
     * Writes marker 57 and the id as a four-byte int, then passes the id to the cancel handler.
     */
    private void sendPendingCommand() throws IOException {
        int command;
        synchronized (commandQueue) {
            command = commandQueue.remove();
        }
        //Write out command
        writeByte(57);
        CodecResult result = ProtocolCodec.writeValue(Command.ValueType.INTEGER, command, output);
        if (result != DONE) {
            throw new SessionException(mapResult(result));
        }
        //Notify of its sending
        listeners.cancelHandler.cancel(command);
    }
    /**
     * Directories go through the FileSender path, which may compute the total size first; plain
     * files are read directly.
     */
    private void sendCurrentTransfer() throws IOException {
        TransferTask task = transfers.peekFrom(1);
        if (task.item.isDirectory()) {
            sendStream(task);
        } else {
            sendFile(task);
        }
    }
    /**
     * Copies the head operation into state first, so the feedback carries its type, its arguments
     * and the batch count just taken.
     */
    private void sendFeedback() throws IOException {
        updateState();
        //Write out command
        writeByte(23);
        CodecResult result = ProtocolCodec.writeValue(Command.ValueType.FEEDBACK, state, output);
        if (result != DONE) {
            throw new SessionException(mapResult(result));
        }
    }
    /**
     * Called only when transferQueue is non-empty, so poll yields a list here. The list goes out
     * as marker 4 plus the encoded entries; each kind-1 entry is then registered as a task. A size
     * of zero or less adds nothing to the progress total.
     */
    private void sendTransfers() throws IOException {
        List<TransferEntry> entries = transferQueue.poll();
        writeByte(4);
        CodecResult result = ProtocolCodec.writeValue(Command.ValueType.TRANSFERS, entries, output);
        if (result != DONE) {
            throw new SessionException(mapResult(result));
        }
        // The listener gets the whole list, including entries of other kinds, before any task is
        // added to transfers.
        if (callback != null) callback.onTransfers(entries);
        for (TransferEntry entry : entries) {
            //Only items of type 1 are tasks to be sent
            if (entry.getKind() == 1) {
                long size = ((TransferTask) entry).item.getSize();
                listeners.progressTracker.incrementReceived();
                if (size > 0) {
                    listeners.progressTracker.addToTotal(size);
                }
                this.transfers.offer((TransferTask) entry);
            }
        }
    }

    /**
     * The decrement comes after processQueue returns, so a running pass still counts as pending
     * when it schedules its successor.
     */
    private final Runnable processRunnable = () -> {
        processQueue();
        pendingPosts.decrement();
    };

    private final Runnable shutdownRunnable;

    /**
     * Each pass sends at most one file or stream chunk, and only when no command, transfer list or
     * feedback is waiting, so control messages are never held behind a long transfer. With no
     * control work and nothing at position 1, the pass flushes and does not reschedule. The next
     * queue call starts it again.
     */
    private void processQueue() {
        try {
            if (transferQueue.isEmpty() && isOperationIdle() && isCommandQueueEmpty()) {
                if (transfers.isEmptyFrom(1)) {
                    output.flush();
                    return;
                }
                sendCurrentTransfer();
            } else {
                // When control work is waiting, a pass sends at most one item of each kind, in the
                // order command, transfer list, feedback.
                if (!isCommandQueueEmpty()) {
                    sendPendingCommand();
                }
                if (!transferQueue.isEmpty()) {
                    sendTransfers();
                }
                if (!isOperationIdle()) {
                    sendFeedback();
                }
            }
            schedulePump();
        } catch (IOException e) {
            // A write failure ends the session: every task not yet FAILED or COMPLETED fails as
            // DISCONNECTED, transfers is emptied and queued passes are removed.
            if (callback != null) callback.onError(mapException(e));
            for (Iterator<TransferTask> it = transfers.iteratorFrom(0); it.hasNext();) {
                TransferTask task = it.next();
                if (task.getStatus() != TaskStatus.FAILED && task.getStatus() != TaskStatus.COMPLETED) {
                    task.fail(TaskFailureReason.DISCONNECTED, callbackHandler);
                    listeners.progressTracker.removeTask(task);
                }
            }
            transfers.clear();
            cancelPump();
        }
    }

    private void writeByte(int value) throws IOException {
        output.write(value);
    }
    /**
     * Close errors are ignored; the field is cleared either way.
     */
    private void closeInput() {
        try {
            inputStream.close();
        } catch (IOException ignored) {}
        inputStream = null;
    }
    private void closeChunkReader() {
        chunkReader.reset();
        chunkReader = null;
    }
    private void expectReply() {
        unansweredMessages.increment();
    }
    private boolean isCommandQueueEmpty() {
        synchronized (commandQueue) {
            return commandQueue.isEmpty();
        }
    }
    /**
     * Idle means the head entry has nothing left to send; a drained head is kept in the list.
     */
    private boolean isOperationIdle() {
        synchronized (operations) {
            return operations.element().counter.getCount() <= 0;
        }
    }
    private void schedulePump() {
        // The cap is two, not one, because a running pass still counts itself when it calls this
        // at the end of processQueue. The second slot lets it post the next pass.
        if (pendingPosts.getCount() < 2) { //At most two posts pending
            pendingPosts.increment();
            workHandler.post(processRunnable);
        }
    }
    /**
     * Called from inside processRunnable. The count is set to one, not zero, because that running
     * pass decrements it after processQueue returns.
     */
    private void cancelPump() {
        workHandler.removeCallbacks(processRunnable);
        pendingPosts.setCount(1);
    }

    /**
     * state.count comes from takeBatch on the head's counter. The head is removed only when it is
     * drained and another entry follows, so operations never becomes empty.
     */
    private void updateState() {
        synchronized (operations) {
            PendingOperation operation = operations.element();
            state.type = operation.type;
            state.firstArg = operation.firstArg;
            state.secondArg = operation.secondArg;
            state.count = operation.counter.takeBatch();
            if (operation.counter.getCount() <= 0 && operations.size() > 1) {
                operations.remove();
            }
        }
    }

    /**
     * Moves a file task through INIT, RUNNING and COMPLETED and sends at most one chunk per call.
     * An open failure or a negative size sends marker 5 with 1 and leaves the phase at INIT, so
     * the task leaves position 1 through takeAndDemote(1) in the same call.
     */
    private void sendFile(TransferTask task) throws IOException {
        //Open file and start initiation
        if (task.getPhase() == TaskStatus.INIT) {
            if (task.item.getSize() > 0) {
                try {
                    inputStream = new FileInputStream(task.item.getPath());
                    task.setPhase(TaskStatus.RUNNING);
                } catch (FileNotFoundException e) {
                    expectReply();
                    task.setErrorReason(TaskFailureReason.INACCESSIBLE);
                    writeByte(5);
                    writeByte(1);
                }
            } else if (task.item.getSize() == 0) {
                expectReply();
                task.setPhase(TaskStatus.COMPLETED);
            } else {
                expectReply();
                task.setErrorReason(TaskFailureReason.INACCESSIBLE);
                writeByte(5);
                writeByte(1);
            }
        }
        if (task.getPhase() == TaskStatus.RUNNING && task.getStatus() == TaskStatus.FAILED) {
            task.setErrorReason(TaskFailureReason.UNKNOWN);
            closeInput();
            writeByte(90);
        }
        //Read and send a chunk of data
        if (task.getPhase() == TaskStatus.RUNNING) {
            try {
                // Example: with 150000 bytes left, the chunks are 65536, 65536 and then 18928; the
                // last one sets the phase to COMPLETED.
                long sizeLeft = task.getBytesLeft();
                int size = (int) Math.min(64 * 1024, sizeLeft);
                int totalRead = 0;
                // FileInputStream.read may return fewer bytes than asked, so this loops until the
                // chunk is full. Reaching the end of the file first counts as a read failure.
                while (totalRead < size) {
                    try {
                        int read = inputStream.read(buffer, totalRead, size - totalRead);
                        if (read < 0) {
                            throw new IOException("--");
                        }
                        totalRead += read;
                    } catch (IOException e) {
                        expectReply();
                        task.setErrorReason(TaskFailureReason.INACCESSIBLE);
                        writeByte(5);
                        writeByte(1);
                        closeInput();
                        break;
                    }
                }
                // A chunk is written only when it has been read in full: marker 2, then the raw
                // bytes with no length.
                if (totalRead >= size) {
                    expectReply();
                    writeByte(2);
                    output.write(buffer, 0, totalRead);
                    task.addOffset(totalRead);
                    if (totalRead >= sizeLeft) {
                        task.setPhase(TaskStatus.COMPLETED);
                        closeInput();
                    }
                }
            } catch (IOException e) {
                closeInput();
                throw e;
            }
        } else {
            transfers.takeAndDemote(1);
        }
    }

    /**
     * Sends a directory through a FileSender. An unknown size is computed first and announced as
     * marker 11 with a long, then chunks follow until the reader reports it is finished.
     */
    private void sendStream(TransferTask task) throws IOException {
        //Open a chunk reader and start initiation
        if (task.getPhase() == TaskStatus.INIT) {
            if (task.item.getSize() < 0) {
                task.setPhase(TaskStatus.CALCULATING_SIZE);
                long total = task.item.calculateSize();
                // A negative computed total sends no announcement and adds nothing to the progress
                // total.
                if (total >= 0) {
                    writeByte(11);
                    CodecResult res = ProtocolCodec.writeValue(Command.ValueType.LONG, total, output);
                    if (res != DONE) {
                        throw new SessionException(mapResult(res));
                    }
                    listeners.progressTracker.addToTotal(total);
                }
            }

            if (task.item.getSize() >= 0) {
                try {
                    chunkReader = new FileSender(task.item.getPath());
                    task.setPhase(TaskStatus.RUNNING);
                } catch (FileNotFoundException e) {
                    expectReply();
                    task.setErrorReason(TaskFailureReason.INACCESSIBLE);
                    writeByte(5);
                    writeByte(1);
                }
            } else {
                expectReply();
                task.setErrorReason(TaskFailureReason.INACCESSIBLE);
                writeByte(5);
                writeByte(1);
            }
        }
        if (task.getPhase() == TaskStatus.RUNNING && task.getStatus() == TaskStatus.FAILED) {
            task.setErrorReason(TaskFailureReason.UNKNOWN);
            closeChunkReader();
            writeByte(90);
        }
        //Read and send a chunk of data
        if (task.getPhase() == TaskStatus.RUNNING) {
            int amount;
            try {
                // A read failure sends the failure code and closes the reader; if that write fails
                // too, the reader is closed and the error propagates.
                amount = chunkReader.read(buffer);
            } catch (IOException e) {
                try {
                    expectReply();
                    task.setErrorReason(TaskFailureReason.INACCESSIBLE);
                    writeByte(5);
                    writeByte(1);
                    closeChunkReader();
                    return;
                } catch (IOException ei) {
                    closeChunkReader();
                    throw ei;
                }
            }
            try {
                // An amount of zero or less sends nothing and leaves the phase RUNNING, so the
                // next pass reads again.
                if (amount > 0) {
                    // Checked before writing, because it decides between marker 2 for a plain
                    // chunk and marker 3 with a four-byte length for the final chunk.
                    boolean finished = chunkReader.isFinished();
                    expectReply();
                    if (!finished) {
                        writeByte(2);
                    } else {
                        //Last chunk carries its length
                        writeByte(3);
                        CodecResult res = ProtocolCodec.writeValue(Command.ValueType.INTEGER, amount, output);
                        if (res != DONE) {
                            throw new SessionException(mapResult(res));
                        }
                    }
                    output.write(buffer, 0, amount);
                    // The offset is taken from the reader's running total, not built up by adding
                    // amount.
                    task.setOffset(chunkReader.getTotalBytes());
                    if (finished) {
                        task.setPhase(TaskStatus.COMPLETED);
                        closeChunkReader();
                    }
                }
            } catch (IOException e) {
                closeChunkReader();
                throw e;
            }
        } else {
            transfers.takeAndDemote(1);
        }
    }

    //Authentication
    private void dispatch(CodecResult result, OutputStream out, ProtocolCallback callback) {
        // Auth messages are flushed at once rather than left for the pump. Every outcome,
        // including a failed flush, is reported on callbackHandler, and a null callback is
        // ignored.
        if (result == DONE) {
            try {
                out.flush();
                callbackHandler.post(() -> {
                    if (callback != null) callback.onComplete();
                });
            } catch (IOException e) {
                ErrorReason reason = mapException(e);
                callbackHandler.post(() -> {
                    if (callback != null) callback.onFailure(reason);
                });
            }
        } else {
            ErrorReason reason = mapResult(result);
            callbackHandler.post(() -> {
                if (callback != null) callback.onFailure(reason);
            });
        }
    }

    //PUBLIC methods

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    /**
     * Requests the stopping of this send session
     */
    public void stop() {
        // Runs after posts already queued; once the looper quits, it processes no further
        // messages.
        workHandler.post(shutdownRunnable);
    }

    /**
     * Requests the sending of the specified set of transfer requests.
     * @param transfers the transfers
     */
    public void queueTransfers(List<TransferEntry> transfers) {
        this.transferQueue.add(transfers);
        schedulePump();
    }

    /**
     * Set client ID if required
     * @param clientId the client ID
     */
    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    /**
     * Requests the sending of a command with the specified ID
     * @param id the ID
     */
    public void queueCommand(int id) {
        synchronized (commandQueue) {
            commandQueue.add(id);
        }
        schedulePump();
    }

    /**
     * Stateless class for sending various operation types
     */
    public final class SendRequester {
        /**
         * Requests the sending of an operation type without arguments
         * @param type
         */
        public void requestCommand(int type) {
            enqueueOperation(type);
        }

        /**
         * Requests the sending of an operation type of the specified arguments
         * @param type
         * @param arg
         */
        public void requestOperation(int type, int arg) {
            enqueueOperation(type, arg);
        }

        /**
         * A last chunk uses type 3 and any other chunk type 7, the codes the responder reads as
         * progress; the byte count goes in the second argument.
         */
        public void requestOperation(int bytes, boolean last) {
            addOperation(last ? 3 : 7, 0, bytes);
        }
    }

    /**
     * Gets an instance to the send requester object, to queue operations
     * @return the send requester object
     */
    public SendRequester getRequester() {
        return requester;
    }

    /**
     * Gets an instance to the responder, for receiving and processing feedback
     * @return the responder
     */
    public Receiver.ProgressListener getResponder() {
        return responder;
    }

    /**
     * Sends the authentication PIN
     * @param authPin
     * @param protocolCallback
     */
    public void sendAuthPin(int authPin, ProtocolCallback protocolCallback) {
        // Runs on the work thread, so these bytes never interleave with a chunk being written by
        // processQueue.
        workHandler.post(() -> {
            Map<String, Object> values = new TreeMap<>();
            values.put("AuthPIN", authPin);
            CodecResult result = ProtocolCodec.writeFields(getAuthPinFields(clientId), values, output);
            dispatch(result, output, protocolCallback);
        });
    }

    /**
     * Sends the authentication result
     * @param result
     * @param protocolCallback
     */
    public void sendAuthResult(int result, ProtocolCallback protocolCallback) {
        workHandler.post(() -> {
            Map<String, Object> values = new TreeMap<>();
            values.put("AuthResult", result);
            CodecResult writeResult = ProtocolCodec.writeFields(getAuthResultFields(clientId), values, output);
            dispatch(writeResult, output, protocolCallback);
        });
    }

    /**
     * Sends the handshake fields with their default values
     * @param protocolCallback
     */
    public void sendInfo(ProtocolCallback protocolCallback) {
        workHandler.post(() -> {
            TreeMap<String, Object> values = new TreeMap<>();
            // Only the handshake defaults are written; no caller data goes into these fields.
            ProtocolDefaults.putHandshakeDefaults(values);
            CodecResult result = ProtocolCodec.writeFields(handshakeFields, values, output);
            dispatch(result, output, protocolCallback);
        });
    }

    /**
     * Sends the validator string and the device name
     * @param protocolCallback
     */
    public void sendDeviceInfo(ProtocolCallback protocolCallback) {
        workHandler.post(() -> {
            Map<String, Object> values = new TreeMap<>();
            // The validator string depends on clientId; deviceName is null unless setDeviceName
            // was called first.
            ProtocolDefaults.putValidatorString(values, clientId);
            values.put("DeviceName", deviceName);
            CodecResult result = ProtocolCodec.writeFields(getValidatorFields(clientId), values, output);
            dispatch(result, output, protocolCallback);
        });
    }

    /**
     * Represents the state of the sender at the moment
     */
    public static class SendState {
        /**
         * Written by updateState and encoded as the FEEDBACK value; count is the batch taken from
         * the head operation.
         */
        public int type,
                firstArg,
                secondArg,
                count;
    }

    public interface SendListener {
        void onError(ErrorReason reason);
        void onTransfers(List<TransferEntry> tasks);
    }

    /**
     * Groups the cancel handler, which is told of each sent command, with the progress tracker,
     * which is updated both when tasks are queued and when acknowledgements arrive.
     */
    public static class Connection {
        private final CancelHandler cancelHandler;
        private final ProgressTracker progressTracker;
        public Connection(CancelHandler cancelHandler, ProgressTracker progressTracker) {
            this.cancelHandler = cancelHandler;
            this.progressTracker = progressTracker;
        }
    }

}
