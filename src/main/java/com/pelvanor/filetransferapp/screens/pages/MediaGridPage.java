/*
 * Lists media rows from a MediaStore content URI in an expandable list, with one group per bucket
 * and each child row holding as many fixed-width, checkable cells as fit the list width. onCreate
 * binds the views and starts a background thread. That thread queries the provider sorted by
 * bucket, title and path, groups consecutive rows into buckets, and posts the finished list to the
 * thread that ran onCreate. The adapter reads the shared buckets list and the SortedSelection.
 * Checking a cell or a bucket updates the selection, tells the optional listener and redraws the
 * list. Subclasses supply the URI, bucket column, item factory, icon fetcher and placeholder;
 * onDestroy interrupts the loader.
 */
package com.pelvanor.filetransferapp.screens.pages;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.activities.NavigationActivity;
import com.pelvanor.filetransferapp.collections.SortedSelection;
import com.pelvanor.filetransferapp.customviews.CheckableLinearLayout;
import com.pelvanor.filetransferapp.customviews.LoadableImageView;
import com.pelvanor.filetransferapp.listeners.OnItemCheckedListener;
import com.pelvanor.filetransferapp.transfer.NamedList;
import com.pelvanor.filetransferapp.transfer.PreviewableItem;
import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class MediaGridPage extends SelectionPage {
    /**
     * Builds one item from a cursor row; it runs on the loader thread, not the UI thread.
     */
    protected abstract PreviewableItem createItem(String title, String bucket, long length, String filePath);
    /**
     * This column is both fetched and used as the first sort key, and grouping depends on rows
     * arriving sorted by it.
     */
    protected abstract String getBucketColumn();
    protected abstract Uri getContentUri();
    protected abstract LoadableImageView.ImageFetcher getIconProvider();
    protected abstract int getPlaceholderResId();

    /**
     * updateViews uses the state to choose which of the list, progress bar, error text and empty
     * text are visible.
     */
    private enum LoadState {
        LOADING, SUCCESS, FAIL
    }

    /**
     * Starts as LOADING so the first updateViews call in onCreate shows the progress bar.
     */
    private LoadState state = LoadState.LOADING;
    /**
     * Used as the string resource shown in errorText when the state is FAIL.
     */
    private int errorResId = 0;
    private ProgressBar progressBar;
    private ExpandableListView listView;
    private TextView errorText;
    private TextView emptyText;
    /**
     * setBuckets replaces the whole list on the UI thread rather than changing it in place; the
     * loader fills its own separate list.
     */
    private ArrayList<NamedList<PreviewableItem>> buckets = new ArrayList<>();
    private LoadableImageView.ImageFetcher iconProvider;
    private GridAdapter adapter = new GridAdapter();
    /**
     * Orders items by subtitle, then name, then path, each compared lowercased. For example,
     * "Camera"/"b" and "camera"/"a" tie on subtitle, then "a" sorts first.
     */
    private Comparator<PreviewableItem> comparator = (o1, o2) -> {
        int result = o1.getSubtitle().toLowerCase().compareTo(o2.getSubtitle().toLowerCase());
        if (result == 0) {
            result = o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            if (result == 0) {
                result = o1.getPath().toLowerCase().compareTo(o2.getPath().toLowerCase());
            }
        }
        return result;
    };
    /**
     * Keeps the selected items in comparator order.
     */
    private SortedSelection<PreviewableItem> selection = new SortedSelection<>(comparator);
    private OnItemCheckedListener<TransferItem> listener;
    private Handler handler;
    /**
     * Kept so onDestroy can interrupt it.
     */
    private Thread loadThread;

    public MediaGridPage(NavigationActivity context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewFromLayout(R.layout.page_media);
        progressBar = (ProgressBar) findViewById(R.id.progress_circular);
        listView = (ExpandableListView) findViewById(R.id.expandableListView);
        errorText = (TextView) findViewById(R.id.textView_error);
        emptyText = (TextView) findViewById(R.id.textView_empty);
        listView.setAdapter(adapter);
        // updateViews returns early until all four views are bound, so this is the first call that
        // changes visibility.
        updateViews();
        iconProvider = getIconProvider();
        // The no-argument Handler binds to the looper of the thread running onCreate, so the
        // loader's posts run on that thread.
        handler = new Handler();
        loadThread = new Thread(() -> {
            // Posted rather than set directly, because setState changes views.
            handler.post(() -> setState(LoadState.LOADING));
            String bucketColumn = getBucketColumn();
            // The ORDER BY clause sorts on lowercased bucket, title and path, so rows with the
            // same bucket value come out next to each other.
            Cursor cursor = getActivity().getContentResolver().query(getContentUri(), new String[] {bucketColumn, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA}, null, null,
                    "LOWER(" + bucketColumn + "), LOWER(" + MediaStore.MediaColumns.TITLE + "), LOWER(" + MediaStore.MediaColumns.DATA + ")");
            // Thread.interrupted() also clears the flag. Each check is a chance to stop after
            // onDestroy has interrupted the thread; an open cursor is closed first.
            if (Thread.interrupted()) {
                if (cursor != null) cursor.close();
                return;
            }
            LinkedList<NamedList<PreviewableItem>> buckets = new LinkedList<>();
            if (cursor != null) {
                // An empty cursor leaves buckets empty, so the SUCCESS state later shows
                // emptyText.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    // Rows arrive sorted by bucket, so each bucket is collected in one run
                    String prev = null;
                    LinkedList<PreviewableItem> bucketItems = new LinkedList<>();
                    do {
                        if (Thread.interrupted()) {
                            cursor.close();
                            return;
                        }

                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                        long length = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                        String bucket = cursor.getString(cursor.getColumnIndex(bucketColumn));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                        // Skips rows whose DATA path is not an existing regular file. Inside
                        // do-while, continue still runs moveToNext, so the loop advances.
                        if (!new File(path).isFile()) continue;
                        // A new bucket value closes the previous bucket before the current item
                        // starts the next one.
                        if (!bucket.equals(prev)) {
                            if (prev != null) {
                                // Copies the list because bucketItems is cleared and reused for the
                                // next bucket. A bucket is only opened when an item is added, so
                                // no bucket is ever empty.
                                buckets.add(new NamedList<>(prev, new ArrayList<>(bucketItems)));
                            }
                            bucketItems.clear();
                            prev = bucket;
                        }

                        PreviewableItem item = createItem(title, bucket, length, path);
                        bucketItems.add(item);
                        // Items that the inherited isItemSelected reports are put into the
                        // selection as they are built.
                        if (isItemSelected(item)) selection.add(item);
                    } while (cursor.moveToNext());
                    // Flushes the last bucket, which the in-loop flush never reaches because no
                    // later bucket value follows it.
                    if (prev != null) buckets.add(new NamedList<>(prev, new ArrayList<>(bucketItems)));
                    bucketItems.clear();
                }
                cursor.close();
            }
            if (Thread.interrupted()) return;
            // Copies into an ArrayList to match the field's type, which the adapter indexes
            // through get.
            ArrayList<NamedList<PreviewableItem>> loadedBuckets = new ArrayList<>(buckets);
            if (Thread.interrupted()) return;
            // On the UI thread, calls clearSelection first. setBuckets then swaps in the data,
            // refreshes the adapter and switches to SUCCESS.
            handler.post(() -> {
                clearSelection();
                setBuckets(loadedBuckets);
            });
        });
        loadThread.start();
    }

    @Override
    public void setListener(OnItemCheckedListener<TransferItem> listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only sets the interrupt flag. The loader stops at its next Thread.interrupted check, so
        // a query already running still finishes.
        loadThread.interrupt();
    }

    @Override
    public OnItemCheckedListener<TransferItem> getListener() {
        return listener;
    }

    @Override
    public SortedSelection<? extends TransferItem> getSelectedItems() {
        // Returns the live selection object, not a snapshot.
        return selection;
    }

    private class GridAdapter extends BaseExpandableListAdapter {
        /**
         * Applied only to the spacer views. With zero width and weight 1, the spacers share the
         * row's leftover width equally.
         */
        private final LinearLayout.LayoutParams cellParams;
        /**
         * Stays 0 until the list has a nonzero width; getGroupCount updates it.
         */
        private int columnCount;
        /**
         * A click toggles the cell, which fires the checked listener that getChildView attached to
         * that cell.
         */
        private final View.OnClickListener toggleListener = v -> ((CheckableLinearLayout) v).toggle();

        {
            cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            cellParams.weight = 1;
        }

        @Override
        public int getGroupCount() {
            // Recompute how many cells fit in one row of the list
            final int width = listView.getWidth();
            final int cellWidth = (int) getActivity().getResources().getDimension(R.dimen.grid_item_width);
            int oldColumnCount = columnCount;
            // Integer division gives whole cells per row. For example, a 1080 px list with 300 px
            // cells gives 3 columns. While the width is still 0, the old count is kept.
            if (width != 0) columnCount = width / cellWidth;
            // A changed count refreshes the list, so child rows are rebuilt for the new column
            // count.
            if (oldColumnCount != columnCount) notifyDataSetChanged();
            return buckets.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int size = getGroup(groupPosition).getItems().size();
            // Ceiling division: 7 items in 3 columns give 2 full rows plus 1 partial row, so 3
            // rows.
            return size / columnCount + (size % columnCount == 0 ? 0 : 1);
        }

        @Override
        public NamedList<PreviewableItem> getGroup(int groupPosition) {
            return buckets.get(groupPosition);
        }

        @Override
        public PreviewableItem[] getChild(int groupPosition, int childPosition) {
            ArrayList<PreviewableItem> items = getGroup(groupPosition).getItems();
            // The last row can be short: with 7 items, 3 columns and childPosition 2, the row
            // length is min(3, 7 - 6) = 1.
            PreviewableItem[] row = new PreviewableItem[Math.min(columnCount, items.size() - childPosition * columnCount)];
            for (int i = 0; i < row.length; i ++) {
                row[i] = items.get(childPosition * columnCount + i);
            }
            return row;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group and child ids are always 0, and hasStableIds returns false.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) view = convertView;
            else {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_bucket, parent, false);
            }

            LoadableImageView iconView = (LoadableImageView) view.findViewById(R.id.loadableImageView_icon);
            TextView nameTextView = (TextView) view.findViewById(R.id.textView_bucket_name);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

            // The placeholder is set only on a freshly inflated view; a recycled view already has
            // it.
            if (view != convertView) iconView.setDefaultImageResource(getPlaceholderResId());

            final NamedList<PreviewableItem> bucket = getGroup(groupPosition);
            // The bucket's icon is the preview of its first item.
            final PreviewableItem item = bucket.getItems().get(0);

            // The old listener is detached before setChecked. Otherwise, rebinding a recycled view
            // would fire the previous bucket's listener and change the selection.
            checkBox.setOnCheckedChangeListener(null);
            // The box is checked when the selection's containsAllOf call succeeds for this
            // bucket's items.
            checkBox.setChecked(isGroupSelected(bucket));
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) addAllSelected(bucket.getItems());
                else removeAllSelected(bucket.getItems());
                // The redraw makes the cell checkmarks inside the group match the new selection.
                notifyDataSetChanged();
            });

            iconView.loadImage(item, iconProvider);
            nameTextView.setText(bucket.getName());

            // Clicking the header toggles expansion; expandGroup is called with animation on.
            view.setOnClickListener(v -> {
                if (listView.isGroupExpanded(groupPosition)) listView.collapseGroup(groupPosition);
                else listView.expandGroup(groupPosition, true);
            });

            return view;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A row holds 2 * columnCount + 1 children, for example 7 for 3 columns.
            LinearLayout linearLayout;
            final NavigationActivity context = getActivity();
            // A recycled row is reused only if it was built for the current column count.
            if (convertView != null && ((LinearLayout) convertView).getChildCount() == columnCount * 2 + 1) linearLayout = (LinearLayout) convertView;
            else {
                // Cells are separated by weighted spaces: space, cell, space, cell, ..., space
                linearLayout = new LinearLayout(context);
                // The leading spacer puts cell i at child index 2i + 1.
                linearLayout.addView(new Space(context), cellParams);
                for (int i = 0; i < columnCount; i ++) {
                    final View cell = getActivity().getLayoutInflater().inflate(R.layout.item_media, linearLayout, false);
                    ((LoadableImageView) cell.findViewById(R.id.loadableImageView_icon)).setDefaultImageResource(getPlaceholderResId());
                    linearLayout.addView(cell);
                    cell.setOnClickListener(toggleListener);
                    linearLayout.addView(new Space(context), cellParams);
                }
            }
            for (int i = 0; i < columnCount; i++) {
                // Index 2i + 1 skips the spacers and lands on cell i.
                View cell = linearLayout.getChildAt(i * 2 + 1);
                int flatPosition = columnCount * childPosition + i;
                ArrayList<PreviewableItem> items = getGroup(groupPosition).getItems();
                // Cells past the end of a short last row become INVISIBLE, not GONE, so they keep
                // their width and the visible cells line up with the rows above.
                if (flatPosition < items.size()) {
                    cell.setVisibility(View.VISIBLE);
                    final PreviewableItem item = items.get(flatPosition);
                    LoadableImageView previewView = (LoadableImageView) cell.findViewById(R.id.loadableImageView_icon);
                    TextView titleText = (TextView) cell.findViewById(R.id.textView_title);
                    TextView sizeText = (TextView) cell.findViewById(R.id.textView_size);
                    previewView.loadImage(item, iconProvider);
                    titleText.setText(item.getName());
                    sizeText.setText(FileUtils.formatSize(item.getSize()));
                    CheckableLinearLayout checkableLayout = (CheckableLinearLayout) cell;
                    // The listener is detached before setChecked, for the same reason as in the
                    // group header.
                    checkableLayout.setOnCheckedChangeListener(null);
                    checkableLayout.setChecked(isSelected(item));
                    checkableLayout.setOnCheckedChangeListener((checkable, isChecked) -> {
                        if (isChecked) addSelected(item);
                        else removeSelected(item);
                        // The redraw updates the bucket checkbox, which depends on whether every
                        // item in the bucket is selected.
                        notifyDataSetChanged();
                    });
                } else cell.setVisibility(View.INVISIBLE);
            }
            return linearLayout;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not selectable as a whole; selection happens per cell through clicks.
            return false;
        }
    }

    /**
     * This method and the three below it update the selection first, then notify the listener if
     * one is set.
     */
    private void addSelected(final PreviewableItem item) {
        selection.add(item);
        if (listener != null) listener.onItemChecked(item, true);
    }

    private void addAllSelected(final List<PreviewableItem> bucket) {
        selection.addAll(bucket);
        // The listener receives the whole bucket, including items that were already selected.
        if (listener != null) listener.onItemsChecked(bucket, true);
    }

    private void removeSelected(final PreviewableItem item) {
        selection.remove(item);
        if (listener != null) listener.onItemChecked(item, false);
    }

    private void removeAllSelected(final List<PreviewableItem> bucket) {
        selection.removeAll(bucket);
        if (listener != null) listener.onItemsChecked(bucket, false);
    }

    private boolean isSelected(final PreviewableItem item) {
        return selection.contains(item);
    }

    private boolean isGroupSelected(final NamedList<PreviewableItem> bucket) {
        return selection.containsAllOf(bucket.getItems(), true);
    }

    private void setState(LoadState state) {
        this.state = state;
        updateViews();
    }

    /**
     * The buckets are replaced before the state is set, so updateViews sees the new list when it
     * picks emptyText or the list.
     */
    private void setBuckets(ArrayList<NamedList<PreviewableItem>> buckets) {
        this.buckets = buckets;
        adapter.notifyDataSetChanged();
        setState(LoadState.SUCCESS);
    }

    private void updateViews() {
        // Returns early when any view is not yet bound, as happens before onCreate finishes
        // binding them.
        if (listView == null || progressBar == null || errorText == null || emptyText == null) return;
        TextView[] changingGone;
        // FAIL sets every visibility itself and returns. The other states list in changingGone the
        // text views that the final loop hides: errorText for SUCCESS and emptyText for LOADING.
        switch(state) {
            case FAIL:
                listView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                errorText.setText(errorResId);
                errorText.setVisibility(View.VISIBLE);
                return;
            case SUCCESS:
                if (!buckets.isEmpty()) {
                    listView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.GONE);
                changingGone = new TextView[]{errorText};
                break;
            case LOADING:
                listView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.GONE);
                changingGone = new TextView[]{emptyText};
                break;
            default:
                return;
        }
        for (TextView item: changingGone) item.setVisibility(View.GONE);
    }
}
