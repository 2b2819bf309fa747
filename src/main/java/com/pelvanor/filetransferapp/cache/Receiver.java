/*
 * Receives a transfer session on a dedicated HandlerThread. The fetch methods read the handshake,
 * authentication and device-name fields; receiveLoop then reads one code byte at a time and
 * dispatches to handlers that queue announced tasks, write file data or directory chunks to disk,
 * and settle each task. Tasks posted to workHandler run one at a time in posting order, and
 * receiveLoop leaves its loop only by an exception, so any read posted after startReceiving waits
 * for the loop to end. Fetch results and task state changes go through uiHandler, and status
 * replies go back to the sender through the Connection's requester.
 */
package com.pelvanor.filetransferapp.cache;

import android.os.Handler;
import android.os.HandlerThread;

import com.pelvanor.filetransferapp.cache.Command.ValueType;
import com.pelvanor.filetransferapp.transfer.ProgressTracker;
import com.pelvanor.filetransferapp.transfer.TransferSession;
import com.pelvanor.filetransferapp.transfer.TransferTask;
import com.pelvanor.filetransferapp.transfer.TransferEntry;
import com.pelvanor.filetransferapp.transfer.TransferTask.TaskFailureReason;
import com.pelvanor.filetransferapp.util.AppSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Receiver {

    /**
     * Bundles the socket and the per-session collaborators that the handlers report to; all fields
     * are set once in the constructor.
     */
    public static class Connection {

        private final Socket socket;
        private final SendSession.SendRequester requester;
        private final ProgressTracker progressTracker;
        private final ProgressListener progressListener;
        private final TransferSession.CancelHandler cancelHandler;

        public Connection(Socket socket,
                          SendSession.SendRequester requester,
                          ProgressListener progressListener,
                          TransferSession.CancelHandler cancelHandler,
                          ProgressTracker progressTracker) {
            this.socket = socket;
            this.requester = requester;
            this.progressListener = progressListener;
            this.cancelHandler = cancelHandler;
            this.progressTracker = progressTracker;
        }

    }

    /**
     * onTransfers gets the decoded list once for each code 4 packet; onError gets the mapped
     * reason when the receive loop ends on an IOException.
     */
    public interface SessionListener {
        void onTransfers(List<TransferEntry> transfers);
        void onError(TransferSession.ErrorReason reason);
    }

    /**
     * Receives the decoded fields of each code 23 packet; a SessionException it throws propagates
     * out of handleFeedback.
     */
    public interface ProgressListener {
        void onProgress(int type, int count, int firstArg, int secondArg) throws TransferSession.SessionException;
    }

    /**
     * Written on the UI thread by fetchDeviceName and null until that succeeds.
     */
    private String deviceName;

    private final Handler uiHandler;
    private final HandlerThread workerThread;
    private final Handler workHandler;

    private final AppSettings storage;

    private final InputStream input;

    private FileOutputStream fileOut;
    private FileReceiver writer;

    private final Connection connection;
    private final SessionListener listener;

    /**
     * Each of these stays -1 until its fetch succeeds, except clientId, which setClientId sets and
     * which selects the auth and validator fields.
     */
    private int protocolVersion = -1;
    private int clientId = -1;
    private int authPin = -1;
    private int authResult = -1;

    /**
     * Scratch space for one packet's payload; its 65536 length caps a sized chunk and the
     * per-packet read for files.
     */
    private byte[] buffer = new byte[65536];

    // transfers waiting to be received, in order
    private final Queue<TransferTask> pending = new ConcurrentLinkedQueue<>();

    /**
     * Closes the input and quits the worker looper; stop posts it to the worker thread, so it runs
     * after whatever is already queued or running there.
     */
    private final Runnable closeTask;

    private final Runnable receiveTask = this::receiveLoop;

    public Receiver(Handler uiHandler, InputStream input, AppSettings storage, SessionListener listener, Connection connection) {
        // The thread is started before getLooper is called at the end, because a HandlerThread
        // that has not been started returns no looper.
        workerThread = new HandlerThread("ReceiveOperations");

        workerThread.start();

        this.connection = connection;
        this.listener = listener;

        this.uiHandler = uiHandler;

        this.storage = storage;

        // Every read in the class, including the fetch methods, shares this one buffered stream,
        // so the order of tasks on the worker thread must match the order of fields on the wire.
        this.input = new BufferedInputStream(input, 2 * 65537);
        this.closeTask = () -> {
            try {
                this.input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            workerThread.quit();
        };
        this.workHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Creates missing parent directories first; if that fails it throws FileNotFoundException,
     * which the caller already maps to UNABLE_TO_WRITE.
     */
    private FileOutputStream openOutput(TransferTask task) throws FileNotFoundException {
        String path = task.item.getTargetPath(storage);
        File file = new File(path);
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new FileNotFoundException("Unable to create parent directory");
        }
        return new FileOutputStream(path);
    }

    private void sendStatus(int type, int value) {
        connection.requester.requestOperation(type, value);
    }

    private void sendStatusFlag(int value, boolean done) {
        connection.requester.requestOperation(value, done);
    }

    /**
     * Applies a size announced by a code 11 packet to the task at the head of the queue and adds
     * it to the session total, so the queue must not be empty when a size arrives.
     */
    private void updateSize(long total) {
        TransferTask task = pending.peek();
        task.updateSize(total, uiHandler);
        connection.progressTracker.addToTotal(total);
    }

    /**
     * Settles the head task with the reason decoded from a sender's code 5 packet and removes it
     * from both the queue and the tracker.
     */
    private void failTransfer(TaskFailureReason reason) {
        TransferTask task = pending.remove();
        task.fail(reason, uiHandler);
        connection.progressTracker.removeTask(task);
    }

    /**
     * Handles one chunk for a directory item through a FileReceiver. A task carries two states:
     * the phase says whether bytes for it are still arriving, and the status says what happened
     * locally. After a local failure the phase stays RUNNING, so the payload is still read and
     * dropped, which keeps the stream aligned with the next packet. A sized chunk ends the item;
     * an unsized one leaves it running.
     */
    private void receiveChunk(TransferTask task, boolean sized, int length) throws IOException {
        TaskFailureReason failure = task.getPendingFailure();
        boolean remoteFailure = (failure != null);
        // A failure already recorded on the task is committed here on the worker thread and
        // reported to the sender as status 5 with its code.
        if (remoteFailure) {
            task.commitFailure();
            connection.progressTracker.removeTask(task);
            sendStatus(5, ErrorCodes.toCode(failure));
        }
        // Only the first chunk of a task opens its output, and a task whose status has already
        // left INIT gets no writer.
        if (task.getPhase() == TransferTask.TaskStatus.INIT) {
            task.setPhase(TransferTask.TaskStatus.RUNNING);
            if (task.getStatus() == TransferTask.TaskStatus.INIT) {
                try {
                    String path = task.item.getTargetPath(storage);
                    if (!hasSpace(task)) {
                        failure = TaskFailureReason.INSUFFICIENT_STORAGE;
                        task.fail(failure, uiHandler);
                        connection.progressTracker.removeTask(task);
                        sendStatus(5, ErrorCodes.toCode(failure));
                        // remoteFailure records that the sender has already been told, which
                        // suppresses the 233 reply further down.
                        remoteFailure = true;
                    } else {
                        writer = new FileReceiver(path);
                        task.setStatus(TransferTask.TaskStatus.RUNNING, uiHandler);
                    }
                } catch (FileNotFoundException e) {
                    failure = TaskFailureReason.UNABLE_TO_WRITE;
                    task.fail(failure, uiHandler);
                    connection.progressTracker.removeTask(task);
                    sendStatus(5, ErrorCodes.toCode(failure));
                    remoteFailure = true;
                }
            }
        }
        if (task.getPhase() == TransferTask.TaskStatus.RUNNING) {
            int filled = 0;
            // Reads exactly length bytes, looping because read may return fewer; end of stream
            // before that throws an IOException, which ends the receive loop.
            while (filled < length) {
                int n = input.read(buffer, filled, length - filled);
                if (n < 0) throw new IOException();
                filled += n;
            }
            if (task.getStatus() == TransferTask.TaskStatus.RUNNING) {
                try {
                    int written = writer.write(buffer, 0, filled);
                    // The reply carries the count the writer accepted and whether this chunk was
                    // sized.
                    sendStatusFlag(written, sized);
                    task.addTransferred(written, uiHandler);
                    connection.progressTracker.addTransferred(written);
                    if (writer.isDone()) {
                        task.setStatus(TransferTask.TaskStatus.COMPLETED, uiHandler);
                        connection.progressTracker.incrementSent();
                    }
                } catch (IOException e) {
                    failure = TaskFailureReason.UNABLE_TO_WRITE;
                    task.fail(failure, uiHandler);
                    connection.progressTracker.removeTask(task);
                    sendStatus(5, ErrorCodes.toCode(failure));
                }
            } else if (!remoteFailure) {
                sendCode(233);
            }
            if (sized) {
                task.setPhase(TransferTask.TaskStatus.COMPLETED);
            }
        }
        // Once the phase leaves RUNNING, the writer is released and the task leaves the queue;
        // otherwise the task stays at the head for the next data packet.
        if (task.getPhase() != TransferTask.TaskStatus.RUNNING) {
            if (writer != null) {
                closeWriter();
            }

            pending.remove();
        }
    }

    private void sendCode(int code) {
        connection.requester.requestCommand(code);
    }

    private boolean hasSpace(TransferTask task) {
        return (storage.getFreeSpace() >= task.item.getSize());
    }

    /**
     * Handles one data packet for a regular file, writing straight to a FileOutputStream. It
     * follows the same phase and status rules as receiveChunk, but the payload length comes from
     * the bytes left on the task rather than from the packet.
     */
    private void receiveStream(TransferTask task) throws IOException {
        TaskFailureReason failure = task.getPendingFailure();
        boolean remoteFailure = (failure != null);
        if (remoteFailure) {
            task.commitFailure();
            connection.progressTracker.removeTask(task);
            sendStatus(5, ErrorCodes.toCode(failure));
        }
        if (task.getPhase() == TransferTask.TaskStatus.INIT) {
            task.setPhase(TransferTask.TaskStatus.RUNNING);
            if (task.getStatus() == TransferTask.TaskStatus.INIT) {
                try {
                    if (!hasSpace(task)) {
                        failure = TaskFailureReason.INSUFFICIENT_STORAGE;
                        task.fail(failure, uiHandler);
                        connection.progressTracker.removeTask(task);
                        sendStatus(5, ErrorCodes.toCode(failure));
                        remoteFailure = true;
                    } else {
                        fileOut = openOutput(task);
                        task.setStatus(TransferTask.TaskStatus.RUNNING, uiHandler);
                    }
                } catch (FileNotFoundException fnfe) {
                    failure = TaskFailureReason.UNABLE_TO_WRITE;
                    task.fail(failure, uiHandler);
                    connection.progressTracker.removeTask(task);
                    sendStatus(5, ErrorCodes.toCode(failure));
                    remoteFailure = true;
                }
            }
        }
        if (task.getPhase() == TransferTask.TaskStatus.RUNNING) {
            long remaining = task.getBytesLeft();
            // A packet carries at most one buffer. With 100000 bytes left, length is 65536 and the
            // phase stays RUNNING because 100000 > 65536; with 30000 left, length is 30000 and the
            // phase completes.
            int length = (int)Math.min(65536, remaining);
            int filled = 0;
            while (filled < length) {
                int n = input.read(buffer, filled, length - filled);
                if (n < 0) throw new IOException();
                filled += n;
            }
            if (task.getStatus() == TransferTask.TaskStatus.RUNNING) {
                // Taken before addTransferred runs, so the test below asks whether this packet
                // covered everything that was still outstanding.
                long untransferred = task.getRemaining();
                try {
                    fileOut.write(buffer, 0, filled);
                    // A file packet is acknowledged with the bare code 2, unlike a chunk, whose
                    // reply carries a count.
                    sendCode(2);
                    task.addTransferred(filled, uiHandler);
                    connection.progressTracker.addTransferred(filled);
                    if (untransferred <= filled) {
                        task.setStatus(TransferTask.TaskStatus.COMPLETED, uiHandler);
                        connection.progressTracker.incrementSent();
                    }
                } catch (IOException e) {
                    failure = TaskFailureReason.UNABLE_TO_WRITE;
                    task.fail(failure, uiHandler);
                    connection.progressTracker.removeTask(task);
                    sendStatus(5, ErrorCodes.toCode(failure));
                }
            } else if (!remoteFailure) {
                sendCode(233);
            }
            // The offset advances even when the bytes were discarded, because they were still
            // consumed from the stream.
            task.addOffset(filled);
            if (remaining <= filled) {
                task.setPhase(TransferTask.TaskStatus.COMPLETED);
            }
        }
        if (task.getPhase() != TransferTask.TaskStatus.RUNNING) {
            if (fileOut != null) {
                closeOutput();
            }

            pending.remove();
        }
    }

    /**
     * Zero-byte files get no data packets, so any at the head of the queue are created here after
     * each packet that can change the head. It stops at the first item that has data or is a
     * directory. A file that already exists makes createNewFile return false and is reported as
     * UNABLE_TO_WRITE.
     */
    private void createEmptyFiles() {
        while (!pending.isEmpty()) {
            TransferTask head = pending.element();
            if (head.item.getSize() != 0 || head.item.isDirectory()) break;
            try {
                File file = new File(head.item.getTargetPath(storage));
                file.getParentFile().mkdirs();
                if (file.createNewFile()) {
                    head.setStatus(TransferTask.TaskStatus.COMPLETED, uiHandler);
                    connection.progressTracker.incrementSent();
                    sendCode(6);
                } else {
                    throw new IOException("--");
                }
            } catch (IOException e) {
                TaskFailureReason failure = TaskFailureReason.UNABLE_TO_WRITE;
                head.fail(failure, uiHandler);
                connection.progressTracker.removeTask(head);
                sendStatus(5, ErrorCodes.toCode(failure));
            }

            // The head leaves the queue whether it was created or failed.
            pending.remove();
        }
    }

    /**
     * Releases whichever output is open; each close method nulls its field, so a second call does
     * nothing.
     */
    private void closeStreams() {
        if (fileOut != null) closeOutput();
        if (writer != null) closeWriter();
    }

    /**
     * Errors from close are ignored, and the field is cleared either way.
     */
    private void closeOutput() {
        try {
            fileOut.close();
        } catch (IOException ignored) {

        }
        fileOut = null;
    }

    private void closeWriter() {
        try {
            writer.reset();
        } catch (IOException ignored) {

        }
        writer = null;
    }

    private void receiveLoop() {
        try {
            // A timeout of zero makes reads block with no limit, so the loop waits as long as
            // needed between packets.
            connection.socket.setSoTimeout(0);

            while (true) {
                // End of stream gives -1, which falls through to the default case.
                int code = input.read();

                // packets that add or settle transfers are followed by empty file creation
                switch (code) {
                    case 2:
                        handleData();
                        break;
                    case 3:
                        handleSizedData();
                        break;
                    case 4:
                        handleTransfers();
                        break;
                    case 5:
                        // A sender failure carries one extra byte, the error code. It is echoed
                        // back, any open output is closed, and the head task fails with the
                        // decoded reason.
                        int errorCode = input.read();
                        sendStatus(5, errorCode);
                        closeStreams();
                        TaskFailureReason failure = ErrorCodes.fromCode(errorCode);
                        failTransfer(failure);
                        break;
                    case 11:
                        handleSize();
                        continue;
                    case 23:
                        handleFeedback();
                        continue;
                    case 57:
                        handleCommand();
                        continue;
                    case 90:
                        handleUnknown();
                        break;
                    default:
                        throw new TransferSession.SessionException(TransferSession.ErrorReason.UNSUPPORTED_OPERATION);
                }

                createEmptyFiles();
            }
        } catch (IOException e) {
            closeStreams();
            if (listener != null) listener.onError(ProtocolCodec.mapException(e));

            while (!pending.isEmpty()) {
                TransferTask task = pending.poll();
                if (task.getStatus() == TransferTask.TaskStatus.FAILED
                        || task.getStatus() == TransferTask.TaskStatus.COMPLETED) continue;
                task.fail(TaskFailureReason.DISCONNECTED, uiHandler);
                connection.progressTracker.removeTask(task);
            }
        }
    }

    private void handleFeedback() throws TransferSession.SessionException {
        Object value = ProtocolCodec.readValue(ValueType.FEEDBACK, null, input);
        // readValue returns a CodecResult in place of the value when decoding fails; every handler
        // below makes the same test.
        if (value instanceof ProtocolCodec.CodecResult) {
            throw new TransferSession.SessionException(ProtocolCodec.mapResult((ProtocolCodec.CodecResult)value));
        } else {
            SendSession.SendState state = (SendSession.SendState) value;

            if (connection.progressListener != null)
                connection.progressListener.onProgress(state.type, state.count, state.firstArg, state.secondArg);
        }
    }

    private void handleCommand() throws TransferSession.SessionException {
        Object value = ProtocolCodec.readValue(ValueType.INTEGER, null, input);
        if (value instanceof ProtocolCodec.CodecResult) {
            throw new TransferSession.SessionException(ProtocolCodec.mapResult((ProtocolCodec.CodecResult)value));
        } else {
            int index = (Integer) value;
            // The decoded integer is passed unchanged to the cancel handler.
            connection.cancelHandler.cancel(index);
        }
    }

    /**
     * Code 2 is routed by the head item: a directory takes the chunk path with a fixed, unsized
     * 65536-byte chunk, and a file takes the stream path.
     */
    private void handleData() throws IOException {
        TransferTask task = pending.element();
        if (task.item.isDirectory()) {
            receiveChunk(task, false, 65536);
        } else {
            receiveStream(task);
        }
    }

    /**
     * Code 3 is allowed only when a directory is at the head. Its length prefix must lie between 0
     * and 65536 so the payload fits the buffer, and because the chunk is sized, it finishes the
     * item.
     */
    private void handleSizedData() throws IOException {
        TransferTask task = pending.element();
        if (task.item.isDirectory()) {
            Object value = ProtocolCodec.readValue(ValueType.INTEGER, null, input);
            if (value instanceof ProtocolCodec.CodecResult) {
                throw new TransferSession.SessionException(ProtocolCodec.mapResult((ProtocolCodec.CodecResult)value));
            } else {
                int length = (Integer) value;
                if (length < 0 || length > buffer.length) {
                    throw new TransferSession.SessionException(TransferSession.ErrorReason.UNSUPPORTED_OPERATION);
                }
                receiveChunk(task, true, length);
            }
        } else {
            throw new TransferSession.SessionException(TransferSession.ErrorReason.UNSUPPORTED_OPERATION);
        }
    }

    /**
     * Reads the long that follows code 11 and applies it to the head task through updateSize.
     */
    private void handleSize() throws TransferSession.SessionException {
        Object value = ProtocolCodec.readValue(ValueType.LONG, null, input);
        if (value instanceof ProtocolCodec.CodecResult) {
            throw new TransferSession.SessionException(ProtocolCodec.mapResult((ProtocolCodec.CodecResult)value));
        } else {
            updateSize((Long) value);
        }
    }

    /**
     * The listener sees every entry, but only entries of kind 1 are queued as tasks. Each one
     * counts as one received item, and its size joins the total only when it is positive.
     */
    @SuppressWarnings("unchecked")
    private void handleTransfers() throws TransferSession.SessionException {
        Object value = ProtocolCodec.readValue(ValueType.TRANSFERS, null, input);
        if (value instanceof ProtocolCodec.CodecResult){
            throw new TransferSession.SessionException(ProtocolCodec.mapResult((ProtocolCodec.CodecResult)value));
        } else {
            List<TransferEntry> tasks = (List<TransferEntry>)value;
            if (listener != null) {
                listener.onTransfers(tasks);
            }
            for (TransferEntry entry : tasks) {
                if (entry.getKind() == 1) {
                    TransferTask task = (TransferTask) entry;
                    long total = task.item.getSize();
                    pending.add(task);
                    connection.progressTracker.incrementReceived();
                    if (total > 0) connection.progressTracker.addToTotal(total);
                }
            }
        }
    }

    /**
     * Code 90 drops the head task with an UNKNOWN reason and closes its output; no status is sent
     * back and the tracker is not told.
     */
    private void handleUnknown() {
        TransferTask task = pending.element();
        task.setErrorReason(TaskFailureReason.UNKNOWN);
        closeStreams();
        pending.remove();
    }

    /**
     * Queues closeTask on the worker thread instead of closing the input directly.
     */
    public void stop() {
        workHandler.post(closeTask);
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getAuthPin() {
        return authPin;
    }

    public int getAuthResult() {
        return authResult;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Once receiveLoop starts, every task posted to the worker thread after it waits until the
     * loop ends, so the fetch calls it depends on must be posted first.
     */
    public void startReceiving() {
        workHandler.post(receiveTask);
    }

    /**
     * Reads the auth PIN fields for the current clientId on the worker thread, then stores the PIN
     * on the UI thread before calling back. clientId is read when the task runs, so setClientId
     * should come first.
     */
    public void fetchAuthPin(ProtocolCallback callback) {
        workHandler.post(() -> {
            Map<String, Object> values = new TreeMap<>();
            ProtocolCodec.CodecResult result = ProtocolCodec.readFields(ProtocolSpecs.getAuthPinFields(clientId), values, input);

            if (result == ProtocolCodec.CodecResult.DONE) {
                int authPin = ((Integer)values.get("AuthPIN"));
                uiHandler.post(() -> {
                    this.authPin = authPin;
                    if (callback != null) callback.onComplete();
                });
            } else {
                TransferSession.ErrorReason reason = ProtocolCodec.mapResult(result);
                uiHandler.post(() -> {
                    if (callback != null) callback.onFailure(reason);
                });
            }
        });
    }

    /**
     * Works like fetchAuthPin but reads the auth result fields and stores AuthResult.
     */
    public void fetchAuthResult(ProtocolCallback callback) {
        workHandler.post(() -> {
            Map<String, Object> values = new TreeMap<>();
            ProtocolCodec.CodecResult result = ProtocolCodec.readFields(ProtocolSpecs.getAuthResultFields(clientId), values, input);

            if (result == ProtocolCodec.CodecResult.DONE) {
                int authResult = ((Integer)values.get("AuthResult"));
                uiHandler.post(() -> {
                    this.authResult = authResult;
                    if (callback != null) callback.onComplete();
                });
            } else {
                TransferSession.ErrorReason reason = ProtocolCodec.mapResult(result);
                uiHandler.post(() -> {
                    if (callback != null) callback.onFailure(reason);
                });
            }
        });
    }

    public void fetchProtocolVersion(ProtocolCallback callback) {
        workHandler.post(() -> {
            Map<String, Object> handshakeValues = new TreeMap<>();
            // Handshake defaults are put in the map before readFields fills it from the stream.
            ProtocolDefaults.putHandshakeDefaults(handshakeValues);
            ProtocolCodec.CodecResult result = ProtocolCodec.readFields(ProtocolSpecs.handshakeFields, handshakeValues, input);

            if (result == ProtocolCodec.CodecResult.DONE) {
                int currentVersion = (Integer)handshakeValues.get("ProtocolVersion");
                int minSupported = (Integer)handshakeValues.get("MinSupportedVersion");
                // A negative ProtocolVersion means the other device is too old; otherwise any
                // MinSupportedVersion above 0 rejects this device. For example, version 3 with
                // minimum 0 is accepted, and version 3 with minimum 1 fails with
                // LOW_VERSION_THIS_DEVICE.
                if (currentVersion >= 0) {
                    if (minSupported <= 0) {
                        uiHandler.post(() -> {
                            protocolVersion = currentVersion;
                            if (callback != null) callback.onComplete();
                        });
                    } else {
                        uiHandler.post(() -> {
                            if (callback != null)
                                callback.onFailure(TransferSession.ErrorReason.LOW_VERSION_THIS_DEVICE);
                        });
                    }
                } else {
                    uiHandler.post(() -> {
                        if (callback != null)
                            callback.onFailure(TransferSession.ErrorReason.LOW_VERSION_OTHER_DEVICE);
                    });
                }
            } else {
                TransferSession.ErrorReason reason = ProtocolCodec.mapResult(result);
                uiHandler.post(() -> {
                    if (callback != null) callback.onFailure(reason);
                });
            }
        });
    }

    /**
     * The validator string for clientId is put in the map before reading; DeviceName is then taken
     * from the decoded fields and stored on the UI thread.
     */
    public void fetchDeviceName(ProtocolCallback callback) {
        workHandler.post(() -> {
            Map<String, Object> values = new TreeMap<>();
            ProtocolDefaults.putValidatorString(values, clientId);
            ProtocolCodec.CodecResult result = ProtocolCodec.readFields(ProtocolSpecs.getValidatorFields(clientId), values, input);

            if (result == ProtocolCodec.CodecResult.DONE) {
                String name = ((String)values.get("DeviceName"));
                uiHandler.post(() -> {
                    deviceName = name;
                    if (callback != null) callback.onComplete();
                });
            } else {
                TransferSession.ErrorReason reason = ProtocolCodec.mapResult(result);
                uiHandler.post(() -> {
                    if (callback != null) callback.onFailure(reason);
                });
            }
        });
    }

}
