/*
 * Shows the sender's waiting state inside one container whose single page is swapped between
 * loading, error and server pages, chosen from BackService's server, hotspot and session states.
 * onStart binds through ContainerConnection, which installs ContainerServiceListener and
 * ContainerTransferListener. Their callbacks redraw through showServerState, showHotspotState and
 * showSessionState, and onStop removes them and unbinds. Selections from other screens wait in
 * pendingSelections until a service is bound. When a session exists or authenticates, showDevice
 * replaces this screen and any SelectFilesScreen with DeviceScreen.
 */
package com.pelvanor.filetransferapp.screens;

import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.activities.NavigationActivity;
import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.transfer.TransferSession;
import com.pelvanor.filetransferapp.util.FileUtils;
import com.pelvanor.filetransferapp.util.HotspotManager;

import java.util.Collection;

public class ContainerScreen extends BaseScreen {

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Members
  ////////////////////////////////////////////////////////////////////////////////////////////////

  private LayoutInflater inflater;
  /**
   * ContainerConnection sets this, and onStop or a disconnect clears it. The show methods that
   * read it are reached only through ContainerConnection and the two listeners it installs.
   */
  BackService service;
  private Intent serviceIntent;
  private ServiceConnection serviceConnection;
  private FrameLayout container;
  /**
   * Holds selections that arrived before the service was bound, until deliverPendingSelections can
   * pass them on.
   */
  private Collection<TransferItem>[] pendingSelections;
  private View.OnClickListener gpsListener = v -> FileUtils.showMessage(getActivity(),
      R.string.details, R.string.msg_detail_turn_on_gps);
  BackService.ServiceListener serviceListener = new ContainerServiceListener(this);
  BackService.ConnectionListener transferListener = new ContainerTransferListener(this);

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////////////////////////////////////

  private void showError(int resId, View.OnClickListener listener) {
    // Replaces the container's page with the error layout. A null listener hides the retry button
    // and drops any earlier click handler.
    View page = inflateLayout(R.layout.page_error);
    TextView tvError = (TextView) page.findViewById(R.id.textView_error);
    Button button = (Button) page.findViewById(R.id.button_retry);
    tvError.setText(resId);
    if (listener != null) {
      button.setVisibility(View.VISIBLE);
      button.setOnClickListener(listener);
    }
    else {
      button.setVisibility(View.GONE);
      button.setOnClickListener(null);
    }
  }

  /**
   * A null config selects the failure view: the PIN is still shown, incompatibleMode picks between
   * the two failure messages, and the GPS hint is checked. Otherwise the name, password, PIN and
   * QR code are filled in.
   */
  private void showHotspot(View inflated, WifiConfiguration config, Bitmap qrCode,
      String pin, boolean incompatibleMode) {
    View hotspotData = inflated.findViewById(R.id.view_hotspot_data);
    View noHotspot = inflated.findViewById(R.id.view_hotspot_error);
    if (config != null) {
      TextView tvName = (TextView) inflated.findViewById(R.id.textView_name);
      TextView tvPassword = (TextView) inflated.findViewById(R.id.textView_password);
      TextView tvPin = (TextView) inflated.findViewById(R.id.textView_pin);
      ImageView ivQrCode = (ImageView) inflated.findViewById(R.id.imageView_qr);
      TextView tvQrError = (TextView) inflated.findViewById(R.id.textView_qr_error);
      tvName.setText(config.SSID);
      tvPassword.setText(config.preSharedKey);
      tvPin.setText(pin);
      showQrCode(ivQrCode, tvQrError, qrCode);
      hotspotData.setVisibility(View.VISIBLE);
      noHotspot.setVisibility(View.GONE);
    }
    else {
      TextView tvNoHotspot = (TextView) inflated.findViewById(R.id.textView_pin_no_hotspot);
      TextView tvError = (TextView) inflated.findViewById(R.id.textView_error_starting_hotspot);
      Button buttonSettings = (Button) inflated.findViewById(R.id.button_open_settings);
      tvError.setText(incompatibleMode
          ? R.string.error_starting_hotspot_already_running
          : R.string.error_starting_hotspot);
      tvNoHotspot.setText(pin);
      buttonSettings.setOnClickListener(v -> FileUtils.openSettings(getActivity()));
      hotspotData.setVisibility(View.GONE);
      noHotspot.setVisibility(View.VISIBLE);
      showGpsHelp(noHotspot);
    }
  }

  /**
   * With no bitmap the error text takes the image's place, so exactly one of the two is visible.
   */
  private void showQrCode(ImageView qrImage, TextView qrError, Bitmap bitmap) {
    if (bitmap != null) {
      qrError.setVisibility(View.GONE);
      qrImage.setImageBitmap(bitmap);
      qrImage.setVisibility(View.VISIBLE);
    }
    else {
      qrImage.setVisibility(View.GONE);
      qrError.setVisibility(View.VISIBLE);
    }
  }

  /**
   * AUTHENTICATED hands over to DeviceScreen with animation, and DISCONNECTED shows the error page
   * without a retry button. Every other state is shown as still connecting.
   */
  void showSessionState(TransferSession transfer) {
    switch (transfer.getState()) {
      case AUTHENTICATED:
        showDevice(transfer, true);
        break;
      case DISCONNECTED:
        showError(R.string.unknown_error, null);
        break;
      default:
        showLoading(R.string.connecting);
        break;
    }
  }

  /**
   * DeviceScreen is opened with the activity's transition animations if animate is set, and
   * without any otherwise. In both cases any SelectFilesScreen is closed after it, before
   * closeScreen.
   */
  void showDevice(TransferSession transfer, boolean animate) {
    if (animate)
      openScreen(DeviceScreen.class, transfer);
    else
      openScreen(DeviceScreen.class, transfer, 0, 0);
    closeScreens(SelectFilesScreen.class);
    closeScreen();
  }

  /**
   * The container holds one page at a time, so the old views are removed first. Inflating with
   * attachToRoot false takes the container's layout params, and addView then attaches the page.
   */
  private View inflateLayout(int layout) {
    container.removeAllViews();
    View inflated = inflater.inflate(layout, container, false);
    container.addView(inflated);
    return inflated;
  }

  private void showLoading(int text) {
    View inflated = inflateLayout(R.layout.page_loading);
    ((TextView) inflated.findViewById(R.id.textView_loading)).setText(text);
  }

  /**
   * The GPS hint appears only when location (GPS) is off and the hotspot failed with
   * SECURITY_EXCEPTION.
   */
  private void showGpsHelp(View inflated) {
    View view = inflated.findViewById(R.id.view_error_turn_on_gps);
    final BackService.HotspotStatus status = service.getHotspotStatus();
    boolean enabled = !service.isGpsEnabled() &&
        status.getState() == BackService.HotspotState.FAILED &&
        status.getError() == HotspotManager.HotspotError.SECURITY_EXCEPTION;
    view.setVisibility(enabled ? View.VISIBLE : View.GONE);
  }

  private void initViews() {
    inflater = getActivity().getLayoutInflater();
    serviceConnection = new ContainerConnection(this);
    serviceIntent = new Intent(getActivity(), BackService.class);
  }

  /**
   * Tapping the GPS hint view opens an explanation dialog; showGpsHelp decides later whether the
   * hint is visible.
   */
  private View showServerPage() {
    View inflated = inflateLayout(R.layout.page_server);
    inflated.findViewById(R.id.view_error_turn_on_gps).setOnClickListener(gpsListener);
    return inflated;
  }

  /**
   * Only STARTED passes the hotspot config and QR code. FAILED and STOPPED share the failure view,
   * which is flagged incompatible only when the error is INCOMPATIBLE_MODE.
   */
  final void showHotspotState() {
    final BackService.HotspotStatus status = service.getHotspotStatus();
    switch (status.getState()) {
      case STARTING:
        showLoading(R.string.starting_hotspot);
        break;
      case STARTED:
        String pin = service.getServerStatus().getPin();
        showHotspot(showServerPage(), status.getConfig(), status.getQrCode(), pin, false);
        break;
      case FAILED:
      case STOPPED:
        showHotspot(showServerPage(), null, null, service.getServerStatus().getPin(),
            status.getError() == HotspotManager.HotspotError.INCOMPATIBLE_MODE);
        break;
    }
  }

  /**
   * The hotspot is examined only once the server is RUNNING. STARTING shows a loading page, and
   * FAILED shows the error page without retry.
   */
  final void showServerState() {
    switch (service.getServerStatus().getState()) {
      case STARTING:
        showLoading(R.string.initializing);
        break;
      case FAILED:
        showError(R.string.unknown_error, null);
        break;
      case RUNNING:
        showHotspotState();
        break;
    }
  }

  /**
   * Needs both stored selections and a bound service. Clearing the field after queueing keeps a
   * second call, such as onServiceConnected following onDataUpdated, from sending the files twice.
   */
  final void deliverPendingSelections() {
    if (pendingSelections != null && service != null) {
      service.queueFiles(pendingSelections);
      pendingSelections = null;
    }
  }

  public ContainerScreen(NavigationActivity activity) {
    super(activity);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // initViews must run first because the service intent it builds is started right after. The
    // service is started here because the flag 0 bind in onStart does not create it.
    initViews();
    startServiceCompat(serviceIntent);
    setViewFromLayout(R.layout.screen_container);
    container = (FrameLayout) findViewById(R.id.frameLayout_container);
  }

  @Override public void onDataUpdated(Collection<TransferItem>[] selections) {
    pendingSelections = selections;
    deliverPendingSelections();
  }

  /**
   * Each call stops the background service, then leaves the answer to the base class.
   */
  @Override public boolean shouldRetain() {
    stopService(serviceIntent);
    return super.shouldRetain();
  }

  @Override public void onStart() {
    super.onStart();
    // The loading page fills the gap until onServiceConnected draws the real state.
    showLoading(R.string.loading);
    bindService(serviceIntent, serviceConnection, 0);
  }

  @Override public void onStop() {
    super.onStop();
    // The listeners are removed before unbinding so no callback reaches a stopped screen. Nulling
    // service makes deliverPendingSelections hold new selections until the next bind.
    if (service != null) {
      service.setListener(null);
      service.setConnectionListener(null);
    }
    unbindService(serviceConnection);
    service = null;
  }
}
