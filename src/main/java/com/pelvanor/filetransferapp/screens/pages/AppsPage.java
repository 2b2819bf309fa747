/*
 * Shows the device's installed non-system apps in a checkable grid and tracks which ones are
 * checked. onCreate inflates the layout and starts a background thread that reads the installed
 * applications, builds sorted AppItems and re-selects any whose paths SelectionPage restored from
 * saved state. The result comes back to the main thread through a Handler, which drops the
 * restored paths and swaps in the new list. Rows report check changes through addSelected and
 * removeSelected, which update selectedItems and notify the listener.
 */
package com.pelvanor.filetransferapp.screens.pages;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.transfer.AppItem;
import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.collections.SortedSelection;
import com.pelvanor.filetransferapp.customviews.CheckableLinearLayout;
import com.pelvanor.filetransferapp.customviews.LoadableImageView;
import com.pelvanor.filetransferapp.listeners.OnItemCheckedListener;
import com.pelvanor.filetransferapp.util.FileUtils;
import com.pelvanor.filetransferapp.activities.NavigationActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class AppsPage extends SelectionPage {

    private GridView gridView;

    private ProgressBar progressBar;

    private TextView errorView, emptyView;

    /**
     * Drives updateViews; the load thread changes it only by posting setState to the main thread.
     */
    private LoadState state = LoadState.LOADING;

    @StringRes
    private int errorMessageRes = 0;

    private LoadableImageView.ImageFetcher iconLoader;

    /**
     * Created with no arguments on the thread running onCreate, so posted work runs on that
     * thread's looper.
     */
    private Handler handler;

    /**
     * Interrupted by onDestroy; the loader checks Thread.interrupted between steps and returns
     * without posting the list.
     */
    private Thread loadThread;

    private OnItemCheckedListener<TransferItem> listener;

    /**
     * Replaced as a whole by showItems on the main thread; the adapter reads it for counts and
     * positions.
     */
    private List<AppItem> items = new ArrayList<>();

    private AppsAdapter adapter = new AppsAdapter();

    /**
     * Items are sorted by app name, and by package name in case of a tie
     */
    private final Comparator<AppItem> comparator =
            (a, b) -> {
                // Example: "calculator" sorts before "Camera", because the lowercase forms first
                // differ at 'l' versus 'm'. Two apps both named "Notes" fall through to
                // package-name order. A result of 0 makes the TreeSet treat the second item as a
                // duplicate.
                int cmpResult = a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
                return cmpResult == 0 ? a.getPackageName().compareTo(b.getPackageName()) : cmpResult;
            };

    private final SortedSelection<AppItem> selectedItems = new SortedSelection<>(comparator);

    public AppsPage(NavigationActivity activity) {
        super(activity);
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewFromLayout(R.layout.page_apps);

        progressBar = (ProgressBar) findViewById(R.id.progress_circular);
        gridView = (GridView) findViewById(R.id.gridView);
        errorView = (TextView) findViewById(R.id.textView_error);
        emptyView = (TextView) findViewById(R.id.textView_empty);

        // Attached while the list is still empty, so getCount returns 0 until showItems runs.
        gridView.setAdapter(adapter);

        // No items exist yet and state starts as LOADING, so this shows the progress bar.
        updateViews();

        // Shared by every row; it reads the PackageManager from the activity once.
        iconLoader = new AppIconLoader(this);
        handler = new Handler();

        loadThread = new Thread(() -> {
            // Posted rather than called directly because views may only be touched on the main
            // thread.
            handler.post(() -> setState(LoadState.LOADING));

            PackageManager packageManager = getActivity().getPackageManager();
            // Flags of 0 ask for no extra data beyond the basic ApplicationInfo fields.
            List<ApplicationInfo> applications = packageManager.getInstalledApplications(0);

            // Each interrupted() check clears the flag and ends the thread, so a destroyed page
            // never receives a list.
            if (Thread.interrupted()) return;

            // Sorts items as they are added; an item that compares equal to one already present is
            // not added.
            SortedSet<AppItem> orderedItems = new TreeSet<>(comparator);

            for(ApplicationInfo appInfo : applications) {
                if (Thread.interrupted()) return;

                // Ignore SYSTEM apps
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    AppItem item = new AppItem(appInfo, packageManager);
                    orderedItems.add(item);

                    // Re-checks apps whose paths were restored from saved state.
                    if (isItemSelected(item)) selectedItems.add(item);
                }
            }

            if (Thread.interrupted()) return;

            // Copied into a list so the adapter can index items by position.
            ArrayList<AppItem> itemsList = new ArrayList<>(orderedItems);
            if (Thread.interrupted()) return;
            // clearSelection drops the restored paths used above and notifies the listener;
            // showItems then installs the list and switches to SUCCESS.
            handler.post(() -> {
                clearSelection();
                showItems(itemsList);
            });
        });
        loadThread.start();
    }

    @Override public SortedSelection<AppItem> getSelectedItems() {
        return selectedItems;
    }

    private void setState(LoadState state) {
        this.state = state;
        updateViews();
    }

    @Override public void setListener(OnItemCheckedListener<TransferItem> listener) {
        this.listener = listener;
    }

    private void showItems(ArrayList<AppItem> list) {
        items = list;
        adapter.notifyDataSetChanged();
        setState(LoadState.SUCCESS);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        loadThread.interrupt();
    }

    /**
     * Does nothing until onCreate has found all four views.
     */
    private void updateViews() {
        if (gridView == null || progressBar == null || errorView == null || emptyView == null)
            return;

        // Each case that breaks leaves one view here for the shared line after the switch to hide;
        // FAIL sets every view itself and returns.
        TextView invisible;
        switch(state) {
            case SUCCESS:
                // A finished load with zero apps shows the empty text instead of an empty grid.
                if (!items.isEmpty()) {
                    gridView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                else {
                    gridView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.GONE);
                invisible = errorView;
                break;
            case LOADING:
                gridView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                invisible = emptyView;
                break;
            case FAIL:
                gridView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                errorView.setText(errorMessageRes);
                errorView.setVisibility(View.VISIBLE);
                return;
            default: return;
        }
        invisible.setVisibility(View.GONE);
    }

    @Override public OnItemCheckedListener<TransferItem> getListener() {
        return listener;
    }

    private boolean isSelected(AppItem item) {
        return selectedItems.contains(item);
    }

    @Override protected String getSelectionKey() {
        return "SelectedApps";
    }

    /**
     * Updates the selection first, then tells the listener, if one is set, that this item is now
     * checked.
     */
    private void addSelected(AppItem item) {
        selectedItems.add(item);
        OnItemCheckedListener<TransferItem> listener = this.listener;
        if (listener != null) {
            listener.onItemChecked(item, true);
        }
    }

    private void removeSelected(AppItem item) {
        selectedItems.remove(item);
        OnItemCheckedListener<TransferItem> listener = this.listener;
        if (listener != null) {
            listener.onItemChecked(item, false);
        }
    }

    enum LoadState {
        LOADING, SUCCESS, FAIL
    }

    private class AppsAdapter extends BaseAdapter {

        /**
         * Shared by all rows because it only toggles the clicked view; the checked-change listener
         * reset in getView decides which item changes.
         */
        private View.OnClickListener clickListener =
                view -> ((CheckableLinearLayout) view).toggle();

        @Override public int getCount() {
            return items.size();
        }

        @Override public AppItem getItem(int position) {
            return items.get(position);
        }

        @Override public long getItemId(int position) {
            return 0; // Not used
        }

        /**
         * Reuses convertView when one is given and inflates item_app otherwise, then rebinds the
         * title, size, icon and checked state to the item at this position.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            CheckableLinearLayout layout = (CheckableLinearLayout) (convertView != null ? convertView :
                    getActivity().getLayoutInflater().inflate(R.layout.item_app, parent, false));

            // Only newly inflated views need the click listener; recycled ones already have it.
            if (convertView == null) layout.setOnClickListener(clickListener);

            TextView
                    titleView = (TextView) layout.findViewById(R.id.textView_title),
                    sizeView = (TextView) layout.findViewById(R.id.textView_size);
            LoadableImageView
                    iconView = (LoadableImageView) layout.findViewById(R.id.loadableImageView_icon);

            AppItem item = getItem(position);
            titleView.setText(item.getBaseName());
            sizeView.setText(FileUtils.formatSize(item.getSize()));
            // The shared iconLoader's fetch receives this item.
            iconView.loadImage(item, iconLoader);

            // Detaching the old listener first stops setChecked from adding or removing the item a
            // recycled view showed before.
            layout.setOnCheckedChangeListener(null);
            layout.setChecked(isSelected(item));
            layout.setOnCheckedChangeListener((checkable, checked) -> {
                if (checked) addSelected(item);
                else removeSelected(item);
            });

            return layout;
        }

    }

}
