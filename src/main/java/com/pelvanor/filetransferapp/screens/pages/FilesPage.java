/*
 * Browses the file system as a checkable grid, starting at external storage or at the directory
 * saved in the instance state. loadFiles lists the current directory on a background thread, wraps
 * each entry in a FileItem, re-selects entries whose paths were restored, and posts either the
 * sorted list or an error back to the main thread through a Handler. Tapping an unchecked folder
 * row, or the up button, goes through navigateTo, which empties the selection, notifies the
 * listener and reloads. A size that FileItem reports as negative is shown as a link and computed
 * only when tapped, through sizeFormatter.
 */
package com.pelvanor.filetransferapp.screens.pages;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.transfer.FileItem;
import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.collections.SortedSelection;
import com.pelvanor.filetransferapp.customviews.CheckableLinearLayout;
import com.pelvanor.filetransferapp.customviews.LoadableImageView;
import com.pelvanor.filetransferapp.customviews.LoadableTextView;
import com.pelvanor.filetransferapp.listeners.OnItemCheckedListener;
import com.pelvanor.filetransferapp.util.FileUtils;
import com.pelvanor.filetransferapp.activities.NavigationActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class FilesPage extends SelectionPage {

    private GridView gridView;

    private ProgressBar progressBar;

    private TextView errorView, emptyView, currentPathView;

    private LoadState state = LoadState.LOADING;

    /**
     * Set by showError just before the switch to FAIL; updateViews shows this text.
     */
    @StringRes
    private int errorMessageRes = 0;

    /**
     * Built in onCreate; runs calculateSize for one item when its size link is tapped.
     */
    private LoadableTextView.TextFetcher sizeFormatter;

    private Handler handler;

    /**
     * Replaced on every loadFiles call; the previous thread is interrupted first, so an older
     * listing stops at its next interrupted() check.
     */
    private Thread loadThread;

    private OnItemCheckedListener<TransferItem> listener;

    private List<FileItem> items = new ArrayList<>();

    private FilesAdapter adapter = new FilesAdapter();

    /**
     * Starts at external storage; onCreate may replace it with the path saved under
     * FilesScreenCurrentDir.
     */
    private File currentDir = Environment.getExternalStorageDirectory();

    /**
     * Name order ignores case first; entries like "a.txt" and "A.txt" are then told apart by case,
     * so the TreeSet and the selection keep both.
     */
    private Comparator<FileItem> comparator = (a, b) -> {
        // Example: "a.txt" precedes "B.txt" because "a.txt" < "b.txt". "A.txt" and "a.txt" tie
        // once case is ignored, then the case-sensitive compare puts "A.txt" first, since 'A' (65)
        // is below 'a' (97).
        int order = a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
        return order != 0 ? order : a.getName().compareTo(b.getName());
    };

    private final SortedSelection<FileItem> selectedItems = new SortedSelection<>(comparator);

    public FilesPage(NavigationActivity activity) {
        super(activity);
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before the first load, so the path view and the listing both use the saved
        // directory.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("FilesScreenCurrentDir");
            if (path != null) {
                currentDir = new File(path);
            }
        }

        setViewFromLayout(R.layout.page_files);

        progressBar = (ProgressBar) findViewById(R.id.progress_circular);
        gridView = (GridView) findViewById(R.id.gridView);
        errorView = (TextView) findViewById(R.id.textView_error);
        emptyView = (TextView) findViewById(R.id.textView_empty);
        currentPathView = (TextView) findViewById(R.id.textView_current_path);
        gridView.setAdapter(adapter);

        // Set up the UP directory button
        ImageButton up = (ImageButton) findViewById(R.id.imageButton_up);
        up.setOnClickListener(view -> navigateUp());

        // state is still LOADING here, so updateViews shows the progress bar.
        updateCurrentPathView();
        updateViews();

        // A negative value from calculateSize means the size could not be computed; that case
        // shows the inaccessible string in error style.
        sizeFormatter = item -> {
            long size = ((FileItem) item).calculateSize();
            return size >= 0 ? new LoadableTextView.StyledText(FileUtils.formatSize(size),
                    R.style.Text_Size) :
                    new LoadableTextView.StyledText(getActivity(), R.string.inaccessible,
                            R.style.Text_Error);
        };
        handler = new Handler();

        // Must come after the Handler is created, because the load thread posts through it.
        loadFiles();
    }

    @Override public SortedSelection<FileItem> getSelectedItems() {
        return selectedItems;
    }

    private void setState(LoadState state) {
        this.state = state;
        updateViews();
    }

    @Override public void setListener(OnItemCheckedListener<TransferItem> listener) {
        this.listener = listener;
    }

    /**
     * Navigates to a new directory, clearing all selections
     */
    private void navigateTo(File dir) {
        currentDir = dir;
        updateCurrentPathView();
        selectedItems.clear();
        OnItemCheckedListener<TransferItem> listener = this.listener;
        if (listener != null) {
            // Passes null with false to the listener after the set is emptied, so selections never
            // carry over between directories.
            listener.onItemsChecked(null, false);
        }
        loadFiles();
    }

    private void showItems(ArrayList<FileItem> list) {
        items = list;
        adapter.notifyDataSetChanged();
        setState(LoadState.SUCCESS);
    }

    @Override public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so onCreate can reopen the same directory.
        savedInstanceState.putString("FilesScreenCurrentDir", currentDir.getAbsolutePath());
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Stops a listing still in progress at its next interrupted() check.
        loadThread.interrupt();
    }

    private void showError(@StringRes int id) {
        errorMessageRes = id;
        setState(LoadState.FAIL);
    }

    @Override public OnItemCheckedListener<TransferItem> getListener() {
        return listener;
    }

    private boolean isSelected(FileItem item) {
        return selectedItems.contains(item);
    }

    @Override protected String getSelectionKey() {
        return "SelectedFiles";
    }

    private void addSelected(FileItem item) {
        selectedItems.add(item);
        OnItemCheckedListener<TransferItem> listener = this.listener;
        if (listener != null) {
            listener.onItemChecked(item, true);
        }
    }

    private void removeSelected(FileItem item) {
        selectedItems.remove(item);
        OnItemCheckedListener<TransferItem> listener = this.listener;
        if (listener != null) {
            listener.onItemChecked(item, false);
        }
    }

    /**
     * Lists currentDir off the main thread; results and errors reach the views only through posts
     * to the Handler.
     */
    private void loadFiles() {
        if (loadThread != null) {
            loadThread.interrupt();
        }
        loadThread = new Thread(() -> {
            handler.post(() -> setState(LoadState.LOADING));

            // listFiles returns null when currentDir is not a readable directory; that branch
            // posts the error instead of a list.
            File[] files = currentDir.listFiles();
            SortedSet<FileItem> orderedItems = new TreeSet<>(comparator);
            if (files != null) {
                for (File file : files) {
                    if (Thread.interrupted()) return;

                    FileItem item = new FileItem(file);
                    orderedItems.add(item);
                    // Re-checks entries whose paths were restored from saved state.
                    if (isItemSelected(item)) selectedItems.add(item);
                }

                if (Thread.interrupted()) {
                    return;
                }

                // clearSelection drops the restored paths and notifies the listener before
                // showItems replaces the old list and switches to SUCCESS.
                handler.post(() -> {
                    clearSelection();
                    showItems(new ArrayList<>(orderedItems));
                });
            }
            else {
                handler.post(() -> showError(R.string.unable_to_access));
            }
        });
        loadThread.start();
    }

    private void navigateUp() {
        // getParentFile is null at the file-system root, so the up button does nothing there.
        File parent = currentDir.getParentFile();
        if (parent != null) {
            navigateTo(parent);
        }
    }

    private void updateCurrentPathView() {
        if (currentPathView != null && currentDir != null) {
            currentPathView.setText(currentDir.getAbsolutePath());
        }
    }

    private void updateViews() {
        // Does nothing until all four views exist. It uses the same scheme as AppsPage: a case
        // that breaks leaves one view to hide after the switch.
        if (gridView == null || progressBar == null || errorView == null || emptyView == null)
            return;

        TextView invisible;
        switch(state) {
            case SUCCESS:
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

    enum LoadState {
        LOADING, SUCCESS, FAIL
    }

    private class FilesAdapter extends BaseAdapter {

        @Override public int getCount() {
            return items.size();
        }

        @Override public FileItem getItem(int position) {
            return items.get(position);
        }

        @Override public long getItemId(int position) {
            return 0; // Not used
        }

        /**
         * Reuses convertView when given, otherwise inflates item_file, then rebinds name, icon,
         * size and checked state to this position's item.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            convertView = convertView != null ? convertView : getActivity().getLayoutInflater().inflate(R.layout.item_file,
                    parent, false);
            CheckableLinearLayout rowLayout = (CheckableLinearLayout) convertView.findViewById(R.id.checkableLinearLayout);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            TextView name = (TextView) convertView.findViewById(R.id.textView_title);
            LoadableTextView size = (LoadableTextView) convertView.findViewById(R.id.loadableTextView_size);
            LoadableImageView icon = (LoadableImageView) convertView.findViewById(R.id.loadableImageView_icon);

            FileItem item = getItem(position);
            name.setText(item.getName());
            icon.setImageResource(item.isDirectory() ? R.drawable.folder_icon : R.drawable.file_icon);

            size.cancelLoad(item);
            // Underline and click listener are reset because a recycled view may still carry them
            // from another item's size link.
            size.setUnderline(false);
            size.setOnClickListener(null);
            if (size.isLoading()) {
                size.setTextFromResource(R.string.loading, R.style.Text_Loading);
            }
            else {
                long sz = item.getSize();
                // A negative size becomes a tappable link; the tap removes the link styling and
                // listener, then loads the size through sizeFormatter with a loading placeholder.
                if (sz >= 0) {
                    size.setTextAndAppearance(FileUtils.formatSize(sz), R.style.Text_Size);
                }
                else {
                    size.setTextFromResource(R.string.size_underlined, R.style.Text_Link);
                    size.setUnderline(true);
                    size.setOnClickListener(view -> {
                        LoadableTextView sizeView = (LoadableTextView) view;
                        sizeView.setUnderline(false);
                        sizeView.setOnClickListener(null);
                        sizeView.loadTextFromResource(item, sizeFormatter,
                                R.string.loading, R.style.Text_Loading);
                    });
                }
            }

            boolean selected = isSelected(item);
            // Detached first so setChecked on a recycled row cannot add or remove the item it
            // showed before.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(selected);
            // The row's checked state mirrors the checkbox, here and in the listener below.
            rowLayout.setChecked(selected);

            checkBox.setOnCheckedChangeListener((button, checked) -> {
                if (checked) addSelected(item);
                else removeSelected(item);
                rowLayout.setChecked(checked);
            });
            rowLayout.setOnClickListener(view -> {
                // Only unchecked directory rows navigate; a checked row and any file row do
                // nothing on click.
                if (!((CheckableLinearLayout) view).isChecked() && item.isDirectory()) {
                    navigateTo(new File(item.getPath()));
                }
            });

            return convertView;
        }

    }

}
