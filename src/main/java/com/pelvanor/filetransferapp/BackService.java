/*
 * Runs one side of a phone-to-phone file transfer as a bound service. As sender it listens for TCP
 * connections on port 8888 and starts a hotspot once the server is running; as receiver it turns
 * on Wi-Fi and connects to the address of the network's DHCP server. Progress is reported through
 * two listeners per kind: an internal one, which moves the session or hotspot to its next step and
 * updates the foreground notification, and an external one set through the setters. Wi-Fi work
 * runs on one HandlerThread and socket work on another, while accepted sockets and most status
 * reports are posted to the main handler. The role is chosen once, by whichever of becomeSender or
 * becomeReceiver is called first.
 */
package com.pelvanor.filetransferapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import com.pelvanor.filetransferapp.listeners.GpsStateReceiver;
import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.transfer.TransferSession;
import com.pelvanor.filetransferapp.transfer.TransferEntry;
import com.pelvanor.filetransferapp.util.AppSettings;
import com.pelvanor.filetransferapp.util.DefaultTetheringController;
import com.pelvanor.filetransferapp.util.DispatchingReceiver;
import com.pelvanor.filetransferapp.util.FileUtils;
import com.pelvanor.filetransferapp.util.ForegroundNotifier;
import com.pelvanor.filetransferapp.util.HotspotManager;
import com.pelvanor.filetransferapp.util.LegacyWifiConnector;
import com.pelvanor.filetransferapp.util.TetheringController;
import com.pelvanor.filetransferapp.util.WakeLockHolder;
import com.pelvanor.filetransferapp.util.WifiEnabler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class BackService extends Service implements DispatchingReceiver.ReceiverListener {
    private final LocalBinder binder = new LocalBinder();
    private WifiEnabler wifiConnector;
    private DispatchingReceiver wifiReceiver;
    private AppSettings settings;
    private GpsStateReceiver stateMonitor;
    private WifiManager wifiManager;
    /**
     * Chosen in initComponents by API level: DefaultTetheringController from Android O on,
     * LegacyWifiConnector before it; both the hotspot and Wi-Fi enabling go through it.
     */
    private TetheringController connector;

    private HandlerThread wifiThread;
    private HandlerThread networkThread;

    private Handler wifiHandler;
    private Handler networkHandler;

    /**
     * Created in initComponents, which onCreate calls, so it is bound to the main thread's looper;
     * posting here moves listener calls onto that thread.
     */
    Handler mainHandler;

    private HotspotManager hotspot;
    private HotspotManager.HotspotCallback hotspotCallback;
    /**
     * Null until HotspotCallback.onStarted accepts a reservation, and null again after stopHotspot
     * or onStopped; the QR code and config getters read it.
     */
    HotspotManager.HotspotReservation hotspotHandle;
    private WifiEnabler.WifiEnableCallback connectCallback;
    /**
     * The task handed over by connectCallback while connecting; stopWifiConnection executes it
     * once and then drops it.
     */
    private WifiEnabler.WifiEnableTask connectHandle;

    /**
     * The internal listener, which starts or stops the hotspot on server changes and opens streams
     * on new sessions; externalListener gets the same calls after it.
     */
    ServiceListener statusListener;
    ServiceListener externalListener;
    private WifiStateListener stateUiListener;
    private WifiStateListener externalStateListener;
    private ConnectionListener connectionUiListener;
    private ConnectionListener externalConnectionListener;

    /**
     * Set before the hotspot request is made, so a reservation arriving after stopHotspot finds it
     * false and is stopped again.
     */
    boolean hotspotStarted = false;
    private boolean connecting = false;
    HotspotStatus hotspotStatus = new HotspotStatus();
    ServerStatus serverStatus = new ServerStatus();
    private WifiState wifiState;

    String targetPin;
    /**
     * True from connectWifi or connectTo until the session reaches AUTHENTICATED or DISCONNECTED.
     */
    boolean connectPending;
    /**
     * Files queued while no usable session exists; takePendingFiles hands them over once, at
     * AUTHENTICATED.
     */
    private Collection<? extends TransferItem>[] pendingFiles;

    /**
     * The outgoing session the receiver uses; the server side keeps its accepted sessions in
     * connections instead.
     */
    private TransferSession connection;
    // Sessions are ordered by the first four bytes of their address
    private TreeSet<TransferSession> connections = new TreeSet<>((o1, o2) -> {
        byte[] a1 = o1.getAddress();
        byte[] a2 = o2.getAddress();

        // Byte.compare is signed, so 192.168.x.x compares its first byte as -64 and sorts before
        // 10.x.x.x; equal first four bytes make add leave the set unchanged.
        for (int i = 0; i < 4; i++) {
            int cmp = Byte.compare(a1[i], a2[i]);
            if (cmp != 0) {
                return cmp;
            }
        }

        return 0;
    });

    WakeLockHolder wakeLock;
    ForegroundNotifier statusDisplay;
    /**
     * Null until becomeSender or becomeReceiver; after that neither method changes it.
     */
    TransferSession.Role role;

    private GatewayInfo gateway = new GatewayInfo();

    private ServerLoop serverLoop = new ServerLoop();
    /**
     * Runs for each progress report of any session. While transfers are pending it shows bytes
     * done against the total; otherwise it reads the counts first, then resets the session, and
     * shows for example "…: 3/0" after three files were sent and none received.
     */
    private TransferSession.SessionListener progressListener = (session, sender) -> {
        if (session.isPending()) {
            long transferred = session.getBytesTransferred();
            long total = session.getBytesTotal();
            statusDisplay.updateProgress(transferred, total, R.string.text_overall_progress);
        } else {
            int received = session.getReceivedCount();
            int sent = session.getSentCount();

            session.reset();
            statusDisplay.showStatusText(getString(R.string.text_transfers_completed) + ": " + sent + "/" + received);
        }
    };

    /**
     * The id is stored so removeSavedNetwork can remove this network later; WifiManager.addNetwork
     * returns -1 on failure, which is also the stored "none" value, so nothing is removed then.
     */
    private int addNetwork(WifiConfiguration configuration) {
        int id = wifiManager.addNetwork(configuration);
        settings.setConfiguredWifiId(id);
        return id;
    }

    /**
     * Accepts incoming sockets on its own thread. The running flag and serverThread are guarded by
     * this object's monitor, and serverThread lets a thread left over from an earlier start notice
     * it is no longer the current one and exit.
     */
    private class ServerLoop {
        private boolean running;
        private Thread serverThread;
        private ServerSocket serverSocket;
        private Runnable runnable = this::run;

        /**
         * Clearing running before closing the socket matters: closing makes a blocked accept
         * throw, and the catch in run then sees running false and reports no failure. IDLE is
         * posted last, after any FAILED from a close error.
         */
        private void stop() {
            if (isRunning()) {
                synchronized (this) {
                    running = false;
                }

                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                        mainHandler.post(() -> {
                            serverStatus.pin = null;
                            serverStatus.state = ServerState.FAILED;

                            if (statusListener != null) {
                                statusListener.onServerChanged(serverStatus);
                            }

                            if (externalListener != null) {
                                externalListener.onServerChanged(serverStatus);
                            }
                        });
                    }
                }

                mainHandler.post(() -> {
                    serverStatus.pin = null;
                    serverStatus.state = ServerState.IDLE;

                    if (statusListener != null) {
                        statusListener.onServerChanged(serverStatus);
                    }

                    if (externalListener != null) {
                        externalListener.onServerChanged(serverStatus);
                    }
                });
            }
        }

        private synchronized boolean isRunning() {
            return running;
        }

        /**
         * The server socket is bound to port 8888 on every local interface. Each accepted socket
         * becomes a TransferSession on the main thread, sharing the service's handlers and
         * progressListener, and is then reported to both listeners.
         */
        private void run() {
            try {
                serverSocket = new ServerSocket(8888);
                synchronized (this) {
                    // A stop before the bind found no socket to close, so this thread closes it.
                    if (!running || serverThread != Thread.currentThread()) {
                        serverSocket.close();
                        return;
                    }
                }
                mainHandler.post(() -> {
                    // A new random string is made on every start and later serves as the PIN in the
                    // hotspot's QR code and the sender's authentication value.
                    serverStatus.pin = FileUtils.randomDigits();
                    serverStatus.address = serverSocket.getInetAddress();
                    serverStatus.state = ServerState.RUNNING;

                    if (statusListener != null) {
                        statusListener.onServerChanged(serverStatus);
                    }

                    if (externalListener != null) {
                        externalListener.onServerChanged(serverStatus);
                    }
                });

                // accept blocks until a peer connects or the socket is closed by stop.
                while (isRunning()) {
                    final Socket socket = serverSocket.accept();
                    mainHandler.post(() -> {
                        TransferSession session = new TransferSession(new TransferSession.SessionConfig(settings,
                                BackService.this, progressListener),
                                socket, mainHandler, networkHandler);
                        connections.add(session);

                        if (statusListener != null) {
                            statusListener.onConnectionAdded(session);
                        }

                        if (externalListener != null) {
                            externalListener.onConnectionAdded(session);
                        }
                    });
                }
            } catch (IOException e) {
                // Only report a failure of the current server thread that was not stopped on purpose
                synchronized (this) {
                    // stop posts IDLE before this FAILED is posted, so listeners end on FAILED;
                    // the monitor is reentrant, so calling stop while holding it is allowed.
                    if (running && serverThread == Thread.currentThread()) {
                        stop();

                        mainHandler.post(() -> {
                            serverStatus.pin = null;
                            serverStatus.state = ServerState.FAILED;

                            if (statusListener != null) {
                                statusListener.onServerChanged(serverStatus);
                            }

                            if (externalListener != null) {
                                externalListener.onServerChanged(serverStatus);
                            }
                        });
                    }
                }
            }
        }

        /**
         * STARTING is reported right away on the calling thread, not posted. running is set before
         * the thread starts, so the check in run finds it true unless stop came first.
         */
        private synchronized void start() {
            if (!running) {
                serverStatus.state = ServerState.STARTING;

                if (statusListener != null) {
                    statusListener.onServerChanged(serverStatus);
                }

                if (externalListener != null) {
                    externalListener.onServerChanged(serverStatus);
                }

                running = true;
                serverThread = new Thread(runnable);
                serverThread.start();
            }
        }
    }

    /**
     * Both HandlerThreads are started before getLooper is called on them, since a looper only
     * exists once its thread runs. The receivers and listeners made here must exist before
     * onCreate registers them.
     */
    private void initComponents() {
        wifiThread = new HandlerThread("WifiOperations");
        networkThread = new HandlerThread("NetworkOperations");

        wifiThread.start();
        networkThread.start();

        settings = new AppSettings(this);

        connection = new TransferSession(new TransferSession.SessionConfig(settings,
                this, progressListener));

        mainHandler = new Handler();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        connector = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new DefaultTetheringController(getApplicationContext(), mainHandler) :
                new LegacyWifiConnector(wifiManager);
        hotspotCallback = new HotspotCallback(this);
        // A non-null task means Wi-Fi was enabled, and it is kept for stopWifiConnection; null
        // means enabling failed. If stopWifiConnection already ran, connecting is false and a task
        // that arrives late is executed at once.
        connectCallback = task -> {
            if (connecting) {
                if (task != null) {
                    connectHandle = task;
                    wifiState = WifiState.STARTED;

                    if (stateUiListener != null) {
                        stateUiListener.onWifiStateChanged(wifiState);
                    }

                    if (externalStateListener != null) {
                        externalStateListener.onWifiStateChanged(wifiState);
                    }
                } else {
                    connecting = false;
                    wifiState = WifiState.FAILED;

                    if (stateUiListener != null) {
                        stateUiListener.onWifiStateChanged(wifiState);
                    }

                    if (externalStateListener != null) {
                        externalStateListener.onWifiStateChanged(wifiState);
                    }
                }
            } else {
                if (task != null) {
                    task.execute();
                }
            }
        };
        wifiHandler = new Handler(wifiThread.getLooper());
        hotspot = new HotspotManager(wifiManager, connector, wifiHandler);
        wifiConnector = new WifiEnabler(wifiManager, connector, wifiHandler, mainHandler);
        wifiReceiver = new DispatchingReceiver(new DispatchingReceiver.ReceiverListener[]{this});
        stateMonitor = new GpsStateReceiver(gpsListener, BackService.this);
        statusListener = new ServiceStatusListener(this);
        stateUiListener = new WifiStateUiListener(this);
        connectionUiListener = new ConnectionUiListener(this);
        role = null;
        networkHandler = new Handler(networkThread.getLooper());
    }

    /**
     * Removes the one network this service saved, if any; it runs on create, on destroy and before
     * each connectWifi, so at most one such network is saved at a time.
     */
    private void removeSavedNetwork() {
        int oldNetworkId = settings.getConfiguredWifiId();

        if (oldNetworkId != -1) {
            wifiManager.removeNetwork(oldNetworkId);
            settings.setConfiguredWifiId(-1);
        }
    }

    final void startHotspot() {
        if (!hotspotStarted) {
            hotspotStarted = true;
            // This depends on serverStatus.pin, which is only set once the server is RUNNING.
            // That is why ServiceStatusListener starts the hotspot only on that state.
            hotspot.startHotspot(serverStatus.pin, hotspotCallback, mainHandler);
            hotspotStatus.state = HotspotState.STARTING;

            if (statusListener != null) {
                statusListener.onStatusChanged(hotspotStatus);
            }

            if (externalListener != null) {
                externalListener.onStatusChanged(hotspotStatus);
            }
        }
    }

    private void startServer() {
        serverLoop.start();
    }

    /**
     * If the reservation has not arrived yet, hotspotHandle is null here and
     * HotspotCallback.onStarted stops it when it does.
     */
    final void stopHotspot() {
        if (hotspotStarted) {
            hotspotStarted = false;

            if (hotspotHandle != null) {
                hotspotHandle.stop();
                hotspotHandle = null;
            }

            hotspotStatus.state = HotspotState.STOPPED;

            if (statusListener != null) {
                statusListener.onStatusChanged(hotspotStatus);
            }

            if (externalListener != null) {
                externalListener.onStatusChanged(hotspotStatus);
            }
        }
    }

    private void stopServer() {
        serverLoop.stop();
    }

    /**
     * Does nothing unless startReceiving is in progress; if the enable callback has not delivered
     * its task yet, connectCallback executes it on arrival.
     */
    private void stopWifiConnection() {
        if (connecting) {
            connecting = false;

            if (connectHandle != null) {
                connectHandle.execute();
                connectHandle = null;
            }

            wifiState = WifiState.STOPPED;

            if (stateUiListener != null) {
                stateUiListener.onWifiStateChanged(wifiState);
            }

            if (externalStateListener != null) {
                externalStateListener.onWifiStateChanged(wifiState);
            }
        }
    }

    /**
     * Checks the outgoing session first, then every accepted one, comparing whole address arrays;
     * returns null when none matches.
     */
    public TransferSession findConnection(byte[] address) {
        if (connection != null && Arrays.equals(address, connection.getAddress())) {
            return connection;
        }

        for (TransferSession session : connections) {
            if (Arrays.equals(address, session.getAddress())) {
                return session;
            }
        }

        return null;
    }

    /**
     * Returns the live set, not a copy; ConnectionUiListener removes ended sessions through it.
     */
    public Collection<TransferSession> getConnections() {
        return connections;
    }

    @Override
    public void handle(Context context, Intent intent) {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            if (gateway.connected != info.isConnected()) {
                gateway.connected = info.isConnected();

                if (stateUiListener != null) {
                    stateUiListener.onGatewayChanged(gateway);
                }

                if (externalStateListener != null) {
                    externalStateListener.onGatewayChanged(gateway);
                }
            }
        }
    }

    /**
     * disconnect, then enableNetwork with disableOthers true, then reconnect moves the device to
     * the new network. The connect itself starts later, when WifiStateUiListener sees the gateway
     * connected while targetPin is set.
     */
    public void connectWifi(WifiConfiguration wifi, String pin) {
        targetPin = pin;
        connectPending = true;
        removeSavedNetwork();

        int newNetworkId = addNetwork(wifi);

        wifiManager.disconnect();
        wifiManager.enableNetwork(newNetworkId, true);
        wifiManager.reconnect();
    }

    public void setStateListener(WifiStateListener listener) {
        externalStateListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        externalConnectionListener = listener;
    }

    public void setListener(ServiceListener listener) {
        externalListener = listener;
    }

    public void notifyConnection(TransferSession session) {
        if (connectionUiListener != null) {
            connectionUiListener.onConnectionChanged(session);
        }

        if (externalConnectionListener != null) {
            externalConnectionListener.onConnectionChanged(session);
        }
    }

    public void notifyFiles(TransferSession session, List<TransferEntry> files) {
        if (connectionUiListener != null) {
            connectionUiListener.onFilesReceived(session, files);
        }

        if (externalConnectionListener != null) {
            externalConnectionListener.onFilesReceived(session, files);
        }
    }

    public void connectTo(String pin) {
        targetPin = pin;
        connectPending = true;

        // The peer is the DHCP server of the current Wi-Fi, meaning the host running the hotspot.
        // The pin argument is only stored for authentication.
        connection.connect(mainHandler, networkHandler, gateway.getServerAddress());
    }

    /**
     * A sender uses the first session in the ordered set, the one with the lowest address; a
     * receiver uses its outgoing session only once it is AUTHENTICATED.
     */
    public void queueFiles(Collection<? extends TransferItem>[] items) {
        TransferSession session = null;

        if (getRole() == TransferSession.Role.SENDER) {
            Collection<TransferSession> clients = getConnections();

            if (clients.size() > 0) {
                session = clients.iterator().next();
            }
        } else if (getRole() == TransferSession.Role.RECEIVER) {
            if (connection != null && connection.getState() == TransferSession.State.AUTHENTICATED) {
                session = connection;
            }
        }

        if (session != null) {
            session.queueTransfers(items);
        } else {
            // No usable session yet, keep the files until one is authenticated
            if (pendingFiles != null) {
                // With 2 pending and 3 new, temp has 5 slots: the old ones go to 0–1 and the new
                // ones to 2–4.
                Collection<? extends TransferItem>[] temp = new Collection[pendingFiles.length
                        + items.length];
                System.arraycopy(pendingFiles, 0, temp, 0, pendingFiles.length);

                if (temp.length - pendingFiles.length >= 0) {
                    System.arraycopy(items, 0, temp, pendingFiles.length, items.length);
                }

                pendingFiles = temp;
            } else {
                pendingFiles = items;
            }
        }
    }

    /**
     * Clears the field, so the same files are never queued twice.
     */
    final Collection<? extends TransferItem>[] takePendingFiles() {
        Collection<? extends TransferItem>[] takenFiles = pendingFiles;
        pendingFiles = null;

        return takenFiles;
    }

    public String getDeviceName() {
        return settings.getDeviceName();
    }

    /**
     * Replaces anything pending rather than appending to it as queueFiles does.
     */
    public void setPendingFiles(Collection<? extends TransferItem>[] items) {
        pendingFiles = items;
    }

    public TransferSession.Role getRole() {
        return role;
    }

    public HotspotStatus getHotspotStatus() {
        return hotspotStatus;
    }

    public TransferSession getConnection() {
        return connection;
    }

    public ServerStatus getServerStatus() {
        return serverStatus;
    }

    public GatewayInfo getGateway() {
        return gateway;
    }

    public WifiState getWifiState() {
        return wifiState;
    }

    public boolean isConnectPending() {
        return connectPending;
    }

    public boolean isGpsEnabled() {
        return GpsStateReceiver.isGpsEnabled(this);
    }

    /**
     * Only the first call of becomeReceiver or becomeSender takes effect.
     */
    public void becomeReceiver() {
        if (role == null) {
            role = TransferSession.Role.RECEIVER;
            startReceiving();
        }
    }

    public void becomeSender() {
        if (role == null) {
            role = TransferSession.Role.SENDER;
            startServer();
        }
    }

    /**
     * The connecting flag stops a second enable while one is running; the result arrives through
     * connectCallback.
     */
    public void startReceiving() {
        if (!connecting) {
            connecting = true;
            wifiConnector.enable(connectCallback);
            wifiState = WifiState.STARTING;

            if (stateUiListener != null) {
                stateUiListener.onWifiStateChanged(wifiState);
            }

            if (externalStateListener != null) {
                externalStateListener.onWifiStateChanged(wifiState);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The notifier and wake lock are made before initComponents, since session and status
        // callbacks use them.
        statusDisplay = new ForegroundNotifier(this);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = new WakeLockHolder(powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Sendex: Send/Receive"));
        statusDisplay.createChannel();
        initComponents();

        // Registered after initComponents, which creates both receivers.
        registerReceiver(wifiReceiver, FileUtils.createIntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION,
                WifiManager.NETWORK_STATE_CHANGED_ACTION, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION,
                WifiManager.NETWORK_IDS_CHANGED_ACTION));
        registerReceiver(stateMonitor, FileUtils.createIntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Clears a network id left stored from an earlier run of the service.
        removeSavedNetwork();
        statusDisplay.startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        statusDisplay.endForeground();
        unregisterReceiver(wifiReceiver);
        unregisterReceiver(stateMonitor);
        stopServer();
        stopHotspot();
        removeSavedNetwork();
        stopWifiConnection();
        // Sessions end with the service, so the other phone sees the disconnect.
        connection.closeConnection();
        for (TransferSession session : connections) {
            session.closeConnection();
        }
        // The wifi thread is quit through a post on its own handler, so work already queued there
        // runs before it stops.
        networkThread.interrupt();
        networkThread.quit();
        wifiHandler.post(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                wifiThread.quitSafely();
            } else {
                wifiThread.quit();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    public enum HotspotState {
        STARTING,
        STARTED,
        FAILED,
        STOPPED
    }

    public enum WifiState {
        STARTING,
        STARTED,
        FAILED,
        STOPPED
    }

    public enum ServerState {
        RUNNING,
        FAILED,
        IDLE,
        STARTING
    }

    public static interface WifiStateListener {
        void onWifiStateChanged(WifiState state);

        void onGatewayChanged(GatewayInfo info);
    }

    public static interface ConnectionListener {
        void onConnectionChanged(TransferSession session);

        void onFilesReceived(TransferSession session, List<TransferEntry> tasks);
    }

    public static interface ServiceListener {
        void onStatusChanged(HotspotStatus status);

        void onServerChanged(ServerStatus status);

        void onConnectionAdded(TransferSession newSession);
    }

    public class LocalBinder extends Binder {
        public BackService getService() {
            return BackService.this;
        }
    }

    public class GatewayInfo {
        private boolean connected = false;

        /**
         * Read from WifiManager's DHCP info at each call, so it follows the network currently
         * joined.
         */
        public byte[] getServerAddress() {
            return FileUtils.intToBytes(wifiManager.getDhcpInfo().serverAddress);
        }

        public boolean isConnected() {
            return connected;
        }
    }

    /**
     * pin and address are set only when the server reports RUNNING, and pin is cleared again on
     * IDLE or FAILED.
     */
    public class ServerStatus {
        private InetAddress address;
        String pin;
        private ServerState state = ServerState.IDLE;

        public String getPin() {
            return pin;
        }

        public ServerState getState() {
            return state;
        }
    }

    public class HotspotStatus {
        HotspotManager.HotspotError error;
        HotspotState state = HotspotState.STOPPED;

        public HotspotManager.HotspotError getError() {
            return error;
        }

        /**
         * Null until a hotspot reservation has been granted.
         */
        public Bitmap getQrCode() {
            return hotspotHandle != null ? hotspotHandle.getQrCode() : null;
        }

        public HotspotState getState() {
            return state;
        }

        public WifiConfiguration getConfig() {
            return hotspotHandle != null ? hotspotHandle.getConfig() : null;
        }
    }

    // Retries the hotspot once location is enabled again after a security failure
    private GpsStateReceiver.OnGpsStateListener gpsListener = new GpsStateReceiver.OnGpsStateListener() {
        @Override
        public void onGpsStateChanged(boolean enabled) {
            if (enabled && hotspotStatus.state == HotspotState.FAILED &&
                    hotspotStatus.error == HotspotManager.HotspotError.SECURITY_EXCEPTION) {
                // onFailed leaves hotspotStarted true, so it has to be cleared here or startHotspot
                // would do nothing.
                hotspotStarted = false;
                startHotspot();
            }
        }
    };
}
