/*
 * Entry screen. Send opens SelectFilesScreen with no session, so its action button leads on to
 * ContainerScreen. Receive opens SearchingScreen.
 */
package com.pelvanor.filetransferapp.screens;

import android.os.Bundle;
import android.widget.ImageButton;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.activities.NavigationActivity;
import com.pelvanor.filetransferapp.transfer.TransferItem;

import java.util.Collection;

public class StartScreen extends BaseScreen {
  public StartScreen(NavigationActivity activity) {
    super(activity);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setViewFromLayout(R.layout.screen_start);
    ImageButton sendButton = (ImageButton) findViewById(R.id.imageButton_send);
    ImageButton receiveButton = (ImageButton) findViewById(R.id.imageButton_receive);

    sendButton.setOnClickListener(v -> openScreen(SelectFilesScreen.class));
    receiveButton.setOnClickListener(v -> openScreen(SearchingScreen.class));
  }

  /**
   * Selections returned here open ContainerScreen with them as its argument, followed by
   * closeScreen.
   */
  @Override public void onDataUpdated(Collection<TransferItem>[] selections) {
    openScreen(ContainerScreen.class, selections, 0, 0);
    closeScreen();
  }
}
