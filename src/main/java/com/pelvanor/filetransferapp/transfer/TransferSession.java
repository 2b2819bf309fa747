/*
 * Drives one connection to a peer through a sequence of states: connect or accept a socket, then
 * openStreams, verify and authenticate. Failures in these steps end in DISCONNECTED. Blocking
 * socket work runs on the worker handler, while the sender, receiver and state changes are applied
 * by tasks posted to the main handler. Each step relies on what the previous one installed:
 * openStreams needs a socket, and verify, authenticate and requestCancel need the sender and
 * receiver that openStreams creates. The callbacks in this package report back by writing
 * errorReason and calling closeConnection and setState directly.
 */
package com.pelvanor.filetransferapp.transfer;

import android.os.Handler;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.cache.Receiver;
import com.pelvanor.filetransferapp.cache.SendSession;
import com.pelvanor.filetransferapp.collections.SynchronizedList;
import com.pelvanor.filetransferapp.util.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents a connect-to-verify session.
 */
public class TransferSession {
    /**
     * Changed through setState. setSocket with notifyOwner false changes it without telling the
     * service.
     */
    private TransferSession.State state = State.INIT;
    final SessionConfig config;
    private final Role role;
    private final ProgressTracker progressTracker;
    /**
     * receiver and sender are null until openStreams assigns them on the main handler, and null
     * again after closeConnection.
     */
    Receiver receiver;
    SendSession sender;
    /**
     * Always assigned before the state moves to DISCONNECTED, so it is already in place when
     * setState notifies the service.
     */
    TransferSession.ErrorReason errorReason;
    /** Set after verification is done see ({@link #verify()}). */
    int negotiatedVersion = -1;
    String hostName;
    /** Set by {@link #setSocket(Socket, Handler, Handler, boolean)} */
    Handler mainHandler;
    private Handler workerHandler;
    /** Filled by {@link ReceiveListener#onTransfers(List)} */
    SynchronizedList<TransferEntry> transfers = new SynchronizedList<>();
    /** Set by {@link #setSocket(Socket, Handler, Handler, boolean)} */
    private Socket socket;
    /** Set by {@link #setSocket(Socket, Handler, Handler, boolean)} */
    private byte[] address;

    /**
     * Given to both SendSession and Receiver so that either can cancel a transfer by index through
     * cancelTransfer.
     */
    private final CancelHandler cancelHandler = new CancelHandler();
    /**
     * Posted by ReceiveListener.onError so that DISCONNECTED is applied on the main handler.
     */
    final Runnable disconnectTask = () -> setState(TransferSession.State.DISCONNECTED);

    /**
     * Created once per session and handed to the SendSession and Receiver that openStreams builds.
     */
    private SendSession.SendListener senderCallback = new ServiceCallback(this);
    private Receiver.SessionListener receiverCallback = new ReceiveListener(this);

    /**
     * Create a new transfer session for sender.
     *
     * @param config configuration for this session
     */
    public TransferSession(final SessionConfig config) {
        // A sender session starts without a socket. connect supplies one later, and setSocket then
        // reports CONNECTED to the service.
        this.role = Role.SENDER;
        this.config = config;
        // Forwards each progress change, together with this session, to the config listener if
        // there is one; it runs on whichever thread updated the tracker.
        this.progressTracker = new ProgressTracker(progress -> {
            if (this.config.listener != null) {
                this.config.listener.onSession(progress, this);
            }
        });
    }

    /**
     * Used with an already accepted socket. The session starts as CONNECTED without notifying the
     * service, because setSocket is called with notifyOwner false.
     */
    public TransferSession(
            final SessionConfig config,
            Socket socket,
            Handler mainHandler,
            Handler workerHandler) {
        this.role = Role.RECEIVER;
        this.config = config;
        this.progressTracker = new ProgressTracker(progress -> {
            if (this.config.listener != null) {
                this.config.listener.onSession(progress, this);
            }
        });
        setSocket(socket, mainHandler, workerHandler, false);
    }

    /**
     * Notifies the service synchronously on the calling thread. Worker-thread code in this class
     * therefore posts its setState calls to the main handler.
     */
    void setState(TransferSession.State state) {
        this.state = state;
        this.config.service.notifyConnection(this);
    }

    private void setSocket(Socket socket, Handler mainHandler, Handler workerHandler, boolean notifyOwner) {
        this.socket = socket;
        // The address is kept as raw bytes and returned by getAddress.
        this.address = socket.getInetAddress().getAddress();
        this.mainHandler = mainHandler;
        this.workerHandler = workerHandler;

        // notifyOwner is true only on the connect path, where the change must reach the service.
        // The constructor only sets the field.
        if (notifyOwner)
            setState(TransferSession.State.CONNECTED);
        else
            state = TransferSession.State.CONNECTED;
    }

    /**
     * Cancels lazily: it records USER_ACTION as a pending failure on the task and posts a status
     * update. The failure becomes the task's status only when commitFailure is called.
     */
    private void cancelTransfer(int index) {
        TransferEntry task = transfers.get(index);
        // 1 identifies a file transfer
        if (task.getKind() == 1) {
            ((TransferTask) task).setPendingFailure(TransferTask.TaskFailureReason.USER_ACTION, mainHandler);
        } else {
            // Only entries whose getKind returns 1 are TransferTasks. Any other entry throws, and
            // the exception reaches the CancelHandler caller.
            throw new IllegalArgumentException("Attempt to cancel transfer which is not file transfer");
        }
    }

    /**
     * Each attempt runs on the worker handler and reports ATTEMPTING_CONNECTION again. A refused
     * connection or timeout is retried after 2000 ms while retries is below 3, so at most four
     * attempts are made before DISCONNECTED.
     */
    private void connectWithRetry(
            Handler mainHandler,
            Handler workerHandler,
            byte[] address,
            int retries) {
        workerHandler.post(() -> {
            mainHandler.post(() ->
                    setState(TransferSession.State.ATTEMPTING_CONNECTION));
            try {
                Socket socket = new Socket();
                socket.setKeepAlive(true);
                // 5000 ms bounds both reads on this socket and the connect below.
                socket.setSoTimeout(5000);
                socket.connect(new InetSocketAddress(InetAddress.getByAddress(address),
                        8888),
                        5000);
                // The socket is handed over on the main handler, where setSocket moves the state
                // to CONNECTED and notifies the service.
                mainHandler.post(() -> setSocket(socket, mainHandler, workerHandler, true));

            } catch (ConnectException|SocketTimeoutException ex) {
                if (retries < 3) {
                    workerHandler.postDelayed(() -> {
                        this.connectWithRetry(mainHandler, workerHandler, address, retries + 1);
                    }, 2000);
                } else
                    mainHandler.post(() -> {
                        // The last failed attempt decides the reason: a timeout gives
                        // TIMEOUT_IN_SOCKET and a refused connection gives
                        // IO_EXCEPTION_IN_CONNECT.
                        this.errorReason = ex instanceof SocketTimeoutException ?
                                ErrorReason.TIMEOUT_IN_SOCKET : ErrorReason.IO_EXCEPTION_IN_CONNECT;
                        this.setState(TransferSession.State.DISCONNECTED);
                    });

            } catch (IOException e) {
                // Other I/O errors, such as a malformed address, fail at once without a retry.
                mainHandler.post(() -> {
                    this.errorReason = ErrorReason.IO_EXCEPTION_IN_CONNECT;
                    this.setState(TransferSession.State.DISCONNECTED);
                });
            }
        });
    }

    /**
     * Cleanly closes any resource being used. Also, sets sender & receiver to null.
     */
    public final void closeConnection() {
        // Stops the receiver and sender before closing the socket. Clearing the fields afterwards
        // turns a repeated call into a no-op, and queueTransfers checks sender for that.
        if (receiver != null) receiver.stop();
        if (sender != null) sender.stop();
        if (socket != null) try {
            socket.close();
        } catch (IOException ignored) {
        }

        receiver = null;
        sender = null;
        socket = null;
    }

    public void requestCancel(int index) {
        // Only queues the index with the sender; the task itself is not touched here.
        sender.queueCommand(index);
    }

    /**
     * @param mainHandler handler of main thread
     * @param workerHandler handler of worker thread
     * @param addr IP address of remote server
     */
    public void connect(Handler mainHandler, Handler workerHandler, byte[] addr) {
        connectWithRetry(mainHandler, workerHandler, addr, 0);
    }

    /**
     * Tries to authenticate with peer.
     *
     * @param text text for peer to verify
     */
    public void authenticate(String text) {
        // Text that is not an integer throws NumberFormatException here, before any state change
        // is posted.
        final int pin = Integer.parseInt(text);
        // The state change is only posted, so the service may hear of AUTHENTICATING after the PIN
        // exchange has already started.
        mainHandler.post(() -> setState(State.AUTHENTICATING));
        // In the sender role this side sends its PIN and waits for the verdict. In the receiver
        // role it reads the peer's PIN and compares it with this one.
        if (role == Role.SENDER)
            sender.sendAuthPin(pin, new AuthStartCallback(this));
        else
            receiver.fetchAuthPin(new ChallengeCallback(this, pin));
    }

    public void queueTransfers(Collection<? extends TransferItem>[] items) {
        // The first pass only counts items so that the list can be sized exactly.
        int total = 0;
        for (Collection<? extends TransferItem> collection : items) {
            total += collection.size();
        }

        ArrayList<TransferEntry> transfers = new ArrayList<>(total);

        for (Collection<? extends TransferItem> collection : items) {
            for (TransferItem item : collection) {
                // Every item becomes a SEND task, and the order of collections and of items within
                // them is kept.
                transfers.add(new TransferTask(TransferEntry.Direction.SEND, item));
            }
        }
        // A session that closeConnection has ended has no sender, and queues nothing.
        if (sender != null) sender.queueTransfers(transfers);
    }

    public byte[] getAddress() {
        return address;
    }

    public ErrorReason getErrorReason() {
        return errorReason;
    }

    public State getState() {
        return state;
    }

    /**
     * Returns the live list that ReceiveListener appends to, not a snapshot.
     */
    public List<TransferEntry> getTransfers() {
        return this.transfers;
    }

    /**
     * Tries to allocate I/O streams for reading from, and writing to the socket. In case of failure,
     * cleanly closes allocated {@link Socket} object.
     */
    public void openStreams() {
        // The socket is captured on the calling thread, so the worker uses the socket present at
        // this call even if closeConnection clears the field in the meantime.
        final Socket capturedSocket = socket;
        workerHandler.post(() -> {
            mainHandler.post(() -> setState(State.OPENING_STREAMS));
            OutputStream output = null;
            InputStream input = null;

            try {
                input = capturedSocket.getInputStream();

                output = capturedSocket.getOutputStream();
            } catch (IOException ignored) {
            }

            // Both streams are required. The sender is built first because the receiver's
            // Connection takes the sender's requester and responder.
            if (output != null && input != null) {
                SendSession sender = new SendSession(
                        this.mainHandler,
                        output,
                        senderCallback,
                        new SendSession.Connection(this.cancelHandler, this.progressTracker));
                Receiver receiver = new Receiver(
                        this.mainHandler,
                        input,
                        config.settings,
                        receiverCallback,
                        new Receiver.Connection(
                                capturedSocket,
                                sender.getRequester(),
                                sender.getResponder(),
                                cancelHandler,
                                progressTracker));
                // The fields are assigned on the main handler, in the same task that reports
                // STREAMS_READY.
                mainHandler.post(() -> {
                    this.receiver = receiver;
                    this.sender = sender;
                    setState(TransferSession.State.STREAMS_READY);
                });

            } else {
                if (input != null) try {
                    input.close();
                } catch (IOException ignored) {
                }
                if (output != null) try {
                    output.close();
                } catch (IOException ignored) {
                }
                // closeConnection runs on the worker thread here, while the reason and
                // DISCONNECTED are applied later on the main handler.
                this.closeConnection();
                mainHandler.post(() -> {
                    this.errorReason = ErrorReason.STREAM_OPENING_FAILED;
                    this.setState(TransferSession.State.DISCONNECTED);
                });
            }
        });
    }

    /**
     * Verifies that each peer understands how the other operates i.e.
     * protocol should agree that they are working with the right set of protocol capabilities.
     */
    public void verify() {
        // A new guard is shared by both callbacks on each call, so verification continues only
        // after the local info has been sent and the peer's version fetched, in either order.
        ConnectionGuard guard = new ConnectionGuard(this);
        mainHandler.post(() -> setState(TransferSession.State.VERIFYING));
        sender.sendInfo(new LocalVerifyCallback(this, guard));
        receiver.fetchProtocolVersion(new RemoteVerifyCallback(this, guard));
    }

    public interface SessionListener {
        void onSession(ProgressTracker progress, TransferSession session);
    }

    public enum State {
        INIT,
        ATTEMPTING_CONNECTION,
        CONNECTED,
        OPENING_STREAMS,
        STREAMS_READY,
        VERIFYING,
        VERIFIED,
        AUTHENTICATING,
        AUTHENTICATED,
        DISCONNECTED
    }

    public enum ErrorReason {
        TIMEOUT_IN_SOCKET,
        TIMEOUT_IN_READ_WRITE,
        /** If IO exception occurs at the time of connect operation.*/
        IO_EXCEPTION_IN_CONNECT,
        /** Refers to reading and sending not opening I/O streams. */
        IO_EXCEPTION_IN_READ_WRITE,
        USER_ACTION,
        VERIFICATION_FAILED,
        AUTHENTICATION_FAILED,
        STREAM_OPENING_FAILED,
        LOW_VERSION_OTHER_DEVICE,
        LOW_VERSION_THIS_DEVICE,
        UNSUPPORTED_OPERATION
    }

    /**
     * A checked I/O exception that carries the ErrorReason to report.
     */
    public static class SessionException extends IOException {
        public final ErrorReason reason;

        public SessionException(ErrorReason reason) {
            this.reason = reason;
        }
    }

    /**
     * Holds the session's outside dependencies: settings passed to each Receiver, the service told
     * about every state change, and a listener that may be null.
     */
    public static class SessionConfig {
        private final AppSettings settings;
        final BackService service;
        private final TransferSession.SessionListener listener;

        public SessionConfig(AppSettings settings, BackService service, SessionListener listener) {
            this.settings = settings;
            this.service = service;
            this.listener = listener;
        }
    }

    public enum Role {
        SENDER, RECEIVER
    }

    /**
     * An inner class, so it reaches this session's transfers and main handler; openStreams gives
     * it to both SendSession and Receiver.
     */
    public class CancelHandler {
        public void cancel(int index) {
            cancelTransfer(index);
        }
    }
}
