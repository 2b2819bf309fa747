/*
 * Screen that connects this device to a peer. It starts and binds BackService, shows one of four
 * panels (QR scanner, manual PIN entry, loading, or error with retry) and drives the camera from
 * the lifecycle. Service callbacks reach it through listener objects built in initState; the
 * connection listener calls showDevice, showMessage and onServiceStateChanged. Once the session is
 * authenticated, the screen opens DeviceScreen and closes itself. showView is the only place that
 * switches panels, and it calls updateScanning, so the camera runs only while the screen is
 * resumed and the scan panel is visible.
 */
package com.pelvanor.filetransferapp.screens;

import android.Manifest;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.activities.NavigationActivity;
import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.transfer.TransferSession;
import com.pelvanor.filetransferapp.util.FileUtils;

import java.util.Collection;

public class SearchingScreen extends BaseScreen {
    private QRCodeReaderView qrReader;
    private LinearLayout loadingView;
    private LinearLayout errorView;
    private View scanView;
    private View noScanView;
    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    /**
     * Null before a binding has provided it and again after onStop. refreshConnection,
     * onServiceStateChanged and the connect button dereference it without a check, so they need it
     * set.
     */
    BackService backService;
    BackService.WifiStateListener serviceStateListener;
    BackService.ConnectionListener connectionListener;
    private boolean hasCamera;
    /**
     * Set by the manual-connect and scan-code buttons. When true, the PIN panel shows even if the
     * camera could scan.
     */
    private boolean manualConnect;
    /**
     * Camera permission as last seen. onResume compares it with the current permission to catch a
     * grant or revoke made in the dialog or in system settings.
     */
    private boolean permissionGranted;
    /**
     * Whether the camera and decoding are running. It makes startScanning and stopScanning
     * idempotent.
     */
    boolean decoding;
    /**
     * Panel last passed to showView. It lets showView skip redundant switches and lets
     * updateScanning tell whether the scanner is visible.
     */
    private View currentView;
    /**
     * Data waiting for a bound service; deliverPendingSelections hands it over once and clears it.
     */
    private Collection<? extends TransferItem>[] pendingSelections;
    private QRCodeReaderView.OnQRCodeReadListener qrCodeListener
            = new QrScanListener(this);
    private View.OnClickListener buttonClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set only by the two toggle buttons. Every other case returns before the shared
            // updateScanView at the end.
            boolean manual;
            switch (v.getId()) {
                case R.id.button_connect:
                    // Null means the text failed FileUtils.isPin, so a bad PIN is reported before
                    // the Wi-Fi state is checked.
                    String pin = readPin();
                    int title;
                    int message;
                    if (pin != null) {
                        // A valid PIN is sent only while the service's gateway reports connected.
                        // Otherwise a Wi-Fi message is shown and nothing is sent.
                        if (backService.getGateway().isConnected()) {
                            connect(pin);
                            return;
                        }
                        title = R.string.wifi_not_connected;
                        message = R.string.message_wifi_not_connected;
                    } else {
                        title = R.string.invalid_pin;
                        message = R.string.msg_pin_length_validation_fail;
                    }
                    FileUtils.showMessage(getActivity(), title, message);
                    return;
                case R.id.button_connect_manually:
                    manual = true;
                    break;
                case R.id.button_open_app_settings:
                    FileUtils.openAppSettings(getActivity());
                    return;
                case R.id.button_open_wifi_settings:
                    FileUtils.openWifiSettings(getActivity());
                    return;
                case R.id.button_scan_code_to_connect:
                    manual = false;
                    break;
                default:
                    return;
            }
            manualConnect = manual;
            updateScanView();
        }
    };
    /**
     * Shared by the data warning views on both panels; it only explains the warning in a dialog.
     */
    private View.OnClickListener turnOffDataListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FileUtils.showMessage(getActivity(), R.string.details,
                    R.string.msg_detail_turn_off_data_in_receiver);
        }
    };

    public SearchingScreen(NavigationActivity activity) {
        super(activity);
    }

    void showMessage(int title, int message) {
        FileUtils.showMessage(getActivity(), title, message);
    }

    /**
     * Shows the error panel. A null retryListener hides the retry button; a non-null one replaces
     * the button's previous click listener.
     */
    private void showErrorWithRetry(int message, View.OnClickListener retryListener) {
        showView(errorView);
        TextView errorText = (TextView) this.errorView.findViewById(R.id.textView_error);
        Button retryButton = (Button) this.errorView.findViewById(R.id.button_retry);

        errorText.setText(message);
        int visibility;
        if (retryListener != null) {
            visibility = View.VISIBLE;
            retryButton.setOnClickListener(retryListener);
        } else {
            visibility = View.GONE;
        }
        retryButton.setVisibility(visibility);
    }

    /**
     * closeScreen runs after openScreen in both branches, so this screen always leaves once
     * DeviceScreen has been opened.
     */
    void showDevice(TransferSession connection, boolean animate) {
        if (animate) {
            openScreen(DeviceScreen.class, connection);
        } else {
            openScreen(DeviceScreen.class, connection, 0, 0);
        }

        closeScreen();
    }

    private void connect(String pin) {
        backService.connectTo(pin);
    }

    /**
     * A message of 0 hides the text line, leaving only the loading panel itself.
     */
    void showLoading(int message) {
        showView(loadingView);
        TextView loadingText = (TextView) this.loadingView.findViewById(R.id.textView_loading);
        int visibility;
        if (message != 0) {
            visibility = View.VISIBLE;
            loadingText.setText(message);
        } else {
            visibility = View.GONE;
        }
        loadingText.setVisibility(visibility);
    }

    /**
     * Hides all four panels before showing the target. A call with the panel already current
     * returns early and touches neither visibility nor the camera.
     */
    private void showView(View view) {
        if (currentView != view) {
            View[] views = {scanView, loadingView, errorView, noScanView};
            for (View thisView : views) {
                thisView.setVisibility(View.GONE);
            }
            view.setVisibility(View.VISIBLE);
            currentView = view;
            // Keeps the camera in step with the visible panel on every real switch.
            updateScanning();
        }
    }

    private String readPin() {
        // The PIN is read from the manual panel even when that panel is hidden.
        EditText pinField = ((EditText) noScanView.findViewById(R.id.editText_pin));
        String pin = pinField.getText().toString();
        if (FileUtils.isPin(pin)) {
            return pin;
        } else {
            return null;
        }
    }

    /**
     * Must run before onStart, which binds with serviceConnection, and before any use of
     * serviceIntent. onCreate calls it before anything else.
     */
    private void initState() {
        permissionGranted = hasCameraPermission();
        serviceConnection = new TransferServiceConnection(this);
        serviceStateListener = new BackServiceListener(this);

		connectionListener = new ConnectionStateListener(this);

        serviceIntent = new Intent(getActivity(), BackService.class);
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        // The outcome is picked up in onResume, which compares hasCameraPermission with
        // permissionGranted.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.CAMERA}, 2);
    }

    private boolean canScan() {
        // All three conditions must hold: the camera feature is present, permission is granted
        // right now, and the user has not chosen manual mode.
        return hasCamera && hasCameraPermission() && !manualConnect;
    }

    private void updateScanView() {
        if (canScan()) {
            showView(scanView);
        } else {
            showView(noScanView);
            // Chooses the hint on the PIN panel: no camera, missing permission together with a
            // settings button, or a button back to scanning when manual mode was chosen.
            updateCameraError();
        }
    }

    private void updateCameraError() {
        Button scanCode = (Button) noScanView.findViewById(R.id.button_scan_code_to_connect);
        TextView error = (TextView) noScanView.findViewById(R.id.textView_error_in_camera);
        Button appSettings = (Button) noScanView.findViewById(R.id.button_open_app_settings);

        // Everything is hidden first, so only the branch taken below decides what shows.
        scanCode.setVisibility(View.GONE);
        error.setVisibility(View.GONE);
        appSettings.setVisibility(View.GONE);

        if (!hasCamera) {
            error.setText(R.string.camera_not_available);
            error.setVisibility(View.VISIBLE);
        } else if (!hasCameraPermission()) {
            error.setText(R.string.camera_permission_required);
            error.setVisibility(View.VISIBLE);
            appSettings.setVisibility(View.VISIBLE);
        } else if (manualConnect) {
            scanCode.setVisibility(View.VISIBLE);
        }
    }

    private void startScanning() {
        // The guard makes repeated starts no-ops. qrReader is set here because the scan panel only
        // shows when canScan, which needs hasCamera.
        if (!decoding) {
            qrReader.startCamera();
            qrReader.setQRDecodingEnabled(true);
            decoding = true;
        }
    }

    private void stopScanning() {
        // Called on every non-scanning update, including from onPause. decoding is true only after
        // startScanning, so this never touches a null qrReader on devices without a camera.
        if (decoding) {
            decoding = false;
            qrReader.setQRDecodingEnabled(false);
            qrReader.stopCamera();
        }
    }

    // Shows the connect or connecting view unless the session is already authenticated
    private void refreshConnection() {
        // A switch with a single case; every state other than AUTHENTICATED falls through to the
        // checks below.
        switch (backService.getConnection().getState()) {
            case AUTHENTICATED:
                return;
        }
        // Connection is not established
        if (!backService.isConnectPending()) {
            updateScanView();
        } else {
            showLoading(R.string.connecting);
        }
    }

    private void updateScanning() {
        // Both conditions are needed: for example, a resumed screen showing the loading panel
        // stops the camera.
        if (getState() == LifecycleState.RESUMED && currentView == scanView) {
            startScanning();
        } else {
            stopScanning();
        }
    }

    final void onServiceStateChanged() {
        // Any Wi-Fi state without a case here leaves the current panel unchanged.
        switch (backService.getWifiState()) {
            case STARTING:
                showLoading(R.string.turning_on_wifi);
                break;
            case STARTED:
                refreshConnection();
                break;
            case FAILED:
                showErrorWithRetry(R.string.wifi_turn_on_failed, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry asks the service to start receiving again.
                        backService.startReceiving();
                    }
                });
        }
    }

    final void deliverPendingSelections() {
        // Copied to a local before the check. Selections are queued only while a service is bound,
        // then cleared so the same selections are not queued twice.
        Collection<? extends TransferItem>[] pendingSelections = this.pendingSelections;
        if (pendingSelections != null && backService != null) {
            backService.queueFiles(pendingSelections);
            this.pendingSelections = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewFromLayout(R.layout.screen_searching_for_devices);

        initState();

        scanView = findViewById(R.id.view_scan);
        noScanView = findViewById(R.id.view_no_scan);
        loadingView = (LinearLayout) findViewById(R.id.linearLayout_loading);
        errorView = (LinearLayout) findViewById(R.id.linearLayout_error);
        // The reader view throws where there is no camera, so its stub is inflated only where there
        // is one; without it qrReader stays null and is never used, since canScan needs hasCamera.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            qrReader = (QRCodeReaderView) ((ViewStub) findViewById(R.id.qrCodeReaderView)).inflate();
            qrReader.setOnQRCodeReadListener(qrCodeListener);
            qrReader.setAutofocusInterval(3000);
            qrReader.setBackCamera();
            qrReader.setQRDecodingEnabled(true);
        }

        int[] buttonIds = {
                R.id.button_connect_manually,
                R.id.button_scan_code_to_connect,
                R.id.button_open_app_settings,
                R.id.button_open_wifi_settings,
                R.id.button_connect
        };
        for (int buttonId : buttonIds) {
            findViewById(buttonId).setOnClickListener(buttonClickListener);
        }

        scanView.findViewById(R.id.view_warning_turn_off_data)
                .setOnClickListener(turnOffDataListener);
        noScanView.findViewById(R.id.view_warning_turn_off_data)
                .setOnClickListener(turnOffDataListener);

        // The loading panel stays up until onServiceStateChanged picks another panel.
        showLoading(R.string.loading);
        // Started once here; shouldRetain stops it, while onStart and onStop only bind and unbind.
        startService(serviceIntent);
        // hasCamera is set only here, by the same feature check that inflated the reader, so
        // canScan stays false on devices without a camera.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            hasCamera = true;
            if (!hasCameraPermission()) {
                requestCameraPermission();
            }
        }
    }

    @Override
    public void onDataUpdated(Collection<TransferItem>[] selections) {
        // Stored first, so selections that arrive while no service is bound wait for a later
        // deliverPendingSelections call.
        pendingSelections = selections;
        deliverPendingSelections();
    }

    @Override
    public boolean shouldRetain() {
        // Stops the started service every time this is asked, then defers to the base answer.
        stopService(serviceIntent);
        return super.shouldRetain();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets updateScanning stop the camera once the screen has left the resumed state.
        updateScanning();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A permission change flips the stored flag and reruns the full state refresh. For
        // example, if permission is newly granted while Wi-Fi is STARTED and no connect is
        // pending, onServiceStateChanged leads through refreshConnection and updateScanView to
        // showView(scanView), which starts the camera.
        if (hasCameraPermission() != permissionGranted) {
            permissionGranted = !permissionGranted;
            // Without a bound service there is no state to refresh, but the new permission value
            // is still recorded.
            if (backService != null) {
                onServiceStateChanged();
            }
        } else {
            updateScanning();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds with no flags, using the connection built in initState during onCreate.
        bindService(serviceIntent, serviceConnection, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listeners are detached before unbinding so the service stops calling into this screen.
        if (backService != null) {
            backService.setStateListener(null);
            backService.setConnectionListener(null);
        }
        unbindService(serviceConnection);
        // Cleared so the null checks in deliverPendingSelections and onResume treat the service as
        // gone until the next binding.
        backService = null;
    }
}
