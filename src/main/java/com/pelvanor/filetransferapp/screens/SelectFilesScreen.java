/*
 * Lets the user pick apps, pictures, music, videos and files on five tabbed pages in a ViewPager,
 * then sends the picks on. This screen owns the pages: forEachTab passes creation, state saving
 * and every lifecycle call to them, and their shared listener keeps the selected count current.
 * With a session the action button queues the picks on it; without one it opens ContainerScreen
 * with them. Selections arriving through onDataUpdated wait until ready is set, which happens once
 * the session is known.
 */
package com.pelvanor.filetransferapp.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.activities.NavigationActivity;
import com.pelvanor.filetransferapp.listeners.OnItemCheckedListener;
import com.pelvanor.filetransferapp.screens.pages.AppsPage;
import com.pelvanor.filetransferapp.screens.pages.AudioPage;
import com.pelvanor.filetransferapp.screens.pages.FilesPage;
import com.pelvanor.filetransferapp.screens.pages.ImagesPage;
import com.pelvanor.filetransferapp.screens.pages.SelectionPage;
import com.pelvanor.filetransferapp.screens.pages.VideoPage;
import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.transfer.TransferSession;

import java.util.Collection;
import java.util.SortedSet;

public class SelectFilesScreen extends BaseScreen {

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Subtypes
  ////////////////////////////////////////////////////////////////////////////////////////////////

  private class FilesPagerAdapter extends PagerAdapter {
    /**
     * Each page is built once and reused: instantiateItem adds an existing page's view and
     * destroyItem only removes it, so selections survive paging.
     */
    private PagerTab[] tabs;

    private class PagerTab {
      private final int titleRes;
      private final SelectionPage screen;

      private PagerTab(int titleRes, SelectionPage screen) {
        this.titleRes = titleRes;
        this.screen = screen;
      }
    }

    private FilesPagerAdapter() {
      tabs = new PagerTab[] {
          new PagerTab(R.string.apps_tab_title,   new AppsPage(getActivity())),
          new PagerTab(R.string.pictures_tab_title,   new ImagesPage(getActivity())),
          new PagerTab(R.string.music_tab_title, new AudioPage(getActivity())),
          new PagerTab(R.string.videos_tab_title, new VideoPage(getActivity())),
          new PagerTab(R.string.files_tab_title, new FilesPage(getActivity()))
      };

      for (PagerTab tab : tabs)
        tab.screen.setListener(selectionListener);
    }

    @Override public int getCount() {
      return tabs.length;
    }

    @Override public CharSequence getPageTitle(int position) {
      return getActivity().getResources().getString(tabs[position].titleRes);
    }

    /**
     * The page itself is the key, and isViewFromObject matches it back by comparing views.
     */
    @Override public BaseScreen instantiateItem(ViewGroup container, int position) {
      BaseScreen screen = tabs[position].screen;
      container.addView(screen.getView());
      return screen;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView(((BaseScreen) object).getView());
    }

    @Override public boolean isViewFromObject(View view, Object object) {
      return view == ((BaseScreen) object).getView();
    }
  }

  private interface ScreenAction {
    void apply(BaseScreen screen);
  }

  /**
   * False while a recreated screen is still looking up its session; deliverPending does nothing
   * until it is true.
   */
  boolean ready;
  TransferSession transfer;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Members
  ////////////////////////////////////////////////////////////////////////////////////////////////

  private Collection<TransferItem>[] pendingSelections;
  /**
   * Address of the target session, saved so a recreated screen can find it again. Null means no
   * session.
   */
  byte[] savedAddress;
  /**
   * Must stay declared before pagerAdapter: field initializers run in textual order, and the
   * adapter constructor hands this listener to every page, which would otherwise get null.
   */
  private OnItemCheckedListener<TransferItem> selectionListener = new SelectionListener(this);
  private final FilesPagerAdapter pagerAdapter = new FilesPagerAdapter();
  private TextView selectedText;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////////////////////////////////////

  void updateActionButton(final TransferSession transfer) {
    // The lambdas call selectedFiles at click time, so the latest picks are the ones sent.
    Button button = (Button) findViewById(R.id.button_next);
    if (transfer == null) {
      button.setText(R.string.next);
      button.setOnClickListener(v -> openScreen(ContainerScreen.class,
          selectedFiles()));
    }
    else {
      button.setText(R.string.send);
      button.setOnClickListener(v -> {
        transfer.queueTransfers(selectedFiles());
        closeScreen();
      });
    }
  }

  private void forEachTab(ScreenAction action) {
    for (FilesPagerAdapter.PagerTab tab : pagerAdapter.tabs)
      action.apply(tab.screen);
  }

  /**
   * Entry i holds tab i's set in tab order: apps, pictures, music, videos, files.
   */
  private SortedSet<? extends TransferItem>[] selectedFiles() {
    SortedSet<? extends TransferItem>[] selections =
        new SortedSet[pagerAdapter.tabs.length];
    for (int i = 0; i < pagerAdapter.tabs.length; ++i)
      selections[i] = pagerAdapter.tabs[i].screen.getSelectedItems();
    return selections;
  }

  /**
   * Sums every tab's selection size. For example, 2 apps and 3 pictures put 5 into the selected
   * string.
   */
  final void updateSelectedCount() {
    int count = 0;
    for (FilesPagerAdapter.PagerTab tab : pagerAdapter.tabs)
      count += tab.screen.getSelectedItems().size();
    selectedText.setText(getActivity().getString(R.string.selected, count));
  }

  /**
   * Without a session the selections go to ContainerScreen without animation. The field is cleared
   * and the screen closes in both cases, so each selection is used once.
   */
  final void deliverPending() {
    if (pendingSelections != null && ready) {
      if (transfer != null)
        transfer.queueTransfers(pendingSelections);
      else
        openScreen(ContainerScreen.class, pendingSelections, 0, 0);
      pendingSelections = null;
      closeScreen();
    }
  }

  public SelectFilesScreen(NavigationActivity activity) {
    super(activity);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Pages get onCreate before the pager is attached because the adapter adds each page's view as
    // soon as the pager is set up.
    forEachTab(screen -> screen.onCreate(savedInstanceState));

    setViewFromLayout(R.layout.screen_select_files);

    ViewPager pager = (ViewPager) findViewById(R.id.viewPager_selector);
    // A limit equal to the tab count keeps all five pages instantiated while the user swipes.
    pager.setOffscreenPageLimit(pagerAdapter.tabs.length);
    pager.setAdapter(pagerAdapter);

    selectedText = (TextView) findViewById(R.id.textView_selected);
    updateSelectedCount();

    final TransferSession transfer = (TransferSession) getTag();
    // After recreation, a saved address means the session must be looked up through the service
    // first. Without one there is no session, and the screen is ready at once.
    if (savedInstanceState != null) {
      savedAddress = savedInstanceState.getByteArray("SelectFilesScreen_SavedAddress");
      if (savedAddress != null)
        bindService(new Intent(getActivity(), BackService.class),
            new SelectFilesConnection(this), 0);
      else {
        ready = true;
        deliverPending();
      }
    }
    else {
      if (transfer != null)
        savedAddress = transfer.getAddress();
      this.transfer = transfer;
      ready = true;
      deliverPending();
    }
    // Uses the tag's value. After a lookup, SelectFilesConnection updates the button again with
    // the session it found.
    updateActionButton(transfer);
  }

  @Override public void onDataUpdated(Collection<TransferItem>[] selections) {
    pendingSelections = selections;
    deliverPending();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    forEachTab(screen -> screen.onSaveInstanceState(outState));
    if (savedAddress != null)
      outState.putByteArray("SelectFilesScreen_SavedAddress", savedAddress);
  }

  @Override public void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    forEachTab(screen -> screen.onRestoreInstanceState(state));
  }

  @Override public void onDestroy() {
    super.onDestroy();
    forEachTab(BaseScreen::onDestroy);
  }

  @Override public void onPause() {
    super.onPause();
    forEachTab(BaseScreen::onPause);
  }

  @Override public void onResume() {
    super.onResume();
    forEachTab(BaseScreen::onResume);
  }

  @Override public void onStart() {
    super.onStart();
    forEachTab(BaseScreen::onStart);
  }

  @Override public void onStop() {
    super.onStop();
    forEachTab(BaseScreen::onStop);
  }
}
