/*
 * Shows the transfer list of one session, with a send button that is hidden once the session
 * disconnects. The session comes from the screen tag on first creation, and its address is saved
 * with the instance state. After recreation, DeviceConnection looks the session up by that address
 * once the service is bound. While bound, attach registers DeviceTransferListener and the
 * adapter's listener, and detach undoes this before unbinding. Selections coming back from
 * SelectFilesScreen are queued on the session through deliverPending.
 */
package com.pelvanor.filetransferapp.screens;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.activities.NavigationActivity;
import com.pelvanor.filetransferapp.screens.adapter.TransferListAdapter;
import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.transfer.TransferSession;
import com.pelvanor.filetransferapp.util.FileUtils;

import java.util.Collection;

public class DeviceScreen extends BaseScreen {

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////////////////////////////////////

  private Intent serviceIntent;
  private ServiceConnection connection;
  BackService service;
  TransferSession transfer;
  private BackService.ConnectionListener transferListener;
  TransferListAdapter adapter;

  private Button sendButton;
  private TextView disconnectedText;
  private Collection<TransferItem>[] pendingSelections;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////////////////////////////////////

  void updateForStatus(TransferSession.State status) {
    // INVISIBLE rather than GONE keeps both views' space reserved, so a status switch does not
    // shift the layout.
    final boolean disconnected = status == TransferSession.State.DISCONNECTED;
    sendButton.setVisibility(disconnected ? View.INVISIBLE : View.VISIBLE);
    disconnectedText.setVisibility(disconnected ? View.VISIBLE : View.INVISIBLE);
  }

  private void initConnection(byte[] savedAddress) {
    serviceIntent = new Intent(getActivity(), BackService.class);
    connection = new DeviceConnection(this, savedAddress);
    transferListener = new DeviceTransferListener(this);
  }

  /**
   * Waits for a bound service because a recreated screen only learns its session in
   * DeviceConnection. The selections are cleared even when there is no session, so they are never
   * queued twice.
   */
  final void deliverPending() {
    if (pendingSelections != null && service != null) {
      if (transfer != null)
        transfer.queueTransfers(pendingSelections);
      pendingSelections = null;
    }
  }

  /**
   * attach runs from DeviceConnection once bound; detach runs from onStop or on disconnect, so the
   * two stay paired.
   */
  final void attach() {
    service.setConnectionListener(transferListener);
    adapter.attachListener();
  }

  final void detach() {
    service.setConnectionListener(null);
    adapter.detachListener();
  }

  public DeviceScreen(NavigationActivity activity) {
    super(activity);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setViewFromLayout(R.layout.screen_device);

    disconnectedText = (TextView) findViewById(R.id.textView_disconnected);
    sendButton = (Button) findViewById(R.id.button_send_files);
    ListView listView = (ListView) findViewById(R.id.listView_transfers);
    adapter = new TransferListAdapter(getActivity());
    listView.setAdapter(adapter);

    transfer = (TransferSession) getTag();

    // The field is read at click time, so a session found after recreation is the one handed to
    // SelectFilesScreen, whose button then sends directly.
    sendButton.setOnClickListener(v -> openScreen(SelectFilesScreen.class,
        transfer));

    // The key must match the one written in onSaveInstanceState. A fresh screen passes null and
    // keeps the tag's session.
    initConnection(savedInstanceState != null
        ? savedInstanceState.getByteArray("DeviceScreen_SavedAddress")
        : null);
  }

  @Override public void onDataUpdated(Collection<TransferItem>[] selections) {
    pendingSelections = selections;
    deliverPending();
  }

  @Override public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (transfer != null)
      state.putByteArray("DeviceScreen_SavedAddress", transfer.getAddress());
  }

  /**
   * A disconnected session stops the service and lets the screen go. Otherwise returning true
   * keeps the screen until the user confirms, which stops the service and calls closeScreen.
   */
  @Override public boolean shouldRetain() {
    if (transfer.getState() == TransferSession.State.DISCONNECTED) {
      stopService(serviceIntent);
      return false;
    }
    else {
      FileUtils.showConfirm(getActivity(), R.string.disconnect_confirm_title,
          R.string.disconnect_confirm_msg, R.string.yes, R.string.no,
          (dialogInterface, i) -> {
            stopService(serviceIntent);
            closeScreen();
          }, null);
      return true;
    }
  }

  @Override public void onStart() {
    super.onStart();
    // Flag 0 does not create the service; it binds only if the service is already running.
    bindService(serviceIntent, connection, 0);
  }

  @Override public void onStop() {
    super.onStop();
    // Detach runs before unbinding so no service callback reaches a stopped screen.
    if (service != null)
      detach();
    unbindService(connection);
    service = null;
  }
}
