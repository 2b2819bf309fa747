/*
 * Feeds a list view with a copy of a TransferSession's entries. Each entry is routed by its
 * getKind() to a section that builds and binds its row; an entry of any other kind gets an empty
 * LinearLayout. Status and failure texts are loaded once in the constructor. Binding links each
 * task to its row and to the current TaskListener, so after attachListener a TransferStateListener
 * redraws rows as tasks change. The row's cancel button asks the session to cancel by list
 * position, and the open button opens the file through FileUtils.
 */
package com.pelvanor.filetransferapp.screens.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.transfer.TransferSession;
import com.pelvanor.filetransferapp.transfer.TransferTask;
import com.pelvanor.filetransferapp.transfer.TransferTask.TaskFailureReason;
import com.pelvanor.filetransferapp.transfer.TransferTask.TaskListener;
import com.pelvanor.filetransferapp.transfer.TransferTask.TaskStatus;
import com.pelvanor.filetransferapp.transfer.TransferEntry;
import com.pelvanor.filetransferapp.transfer.TransferEntry.Direction;
import com.pelvanor.filetransferapp.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * List adapter that routes each item to a Section keyed by getKind(). Each section owns a
 * contiguous block of view types.
 */
public class TransferListAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Text per TaskStatus. FAILED has no entry, since failed tasks show their failure reason from
     * reasonLabels.
     */
    private final TreeMap<TaskStatus, String> stateLabels = new TreeMap<>();
    private final TreeMap<TaskFailureReason, String> reasonLabels = new TreeMap<>();
    /**
     * Handed to each task as its row is bound in TransferSection.getView; null until
     * attachListener and again after detachListener.
     */
    TaskListener listener;
    /**
     * Maps a getKind() value to its section and to that section's first global view type.
     */
    private TreeMap<Integer, SectionEntry> sections = new TreeMap<>();
    /**
     * Sum of the view types of all sections added so far; the same number is the view type for
     * entries that have no section.
     */
    private int viewTypeCount;
    /**
     * Null until the first setTransfers, and getCount treats that as an empty list.
     */
    private List<TransferEntry> items;
    private TransferSession session;

    public TransferListAdapter(Activity activity) {
        // Added while viewTypeCount is still 0, so this section gets global types 0 and 1, and
        // viewTypeCount ends at 2.
        addSection(1, new TransferSection(this));
        this.activity = activity;
        loadLabels(activity);
    }

    private String getStatusText(TransferTask transfer) {
        TaskStatus state = transfer.getDisplayStatus();
        // Example: a FAILED task whose failure is DISCONNECTED shows the disconnected reason text,
        // while a RUNNING task shows the running text.
        return state == TaskStatus.FAILED ? reasonLabels.get(transfer.getFailure()) : stateLabels.get(state);
    }

    private void addSection(int index, Section section) {
        // The new section's block starts where the previous one ended: a first section with 2
        // types takes 0-1, and a next one with 3 would take 2-4.
        sections.put(index, new SectionEntry(viewTypeCount, section));
        viewTypeCount += section.getViewTypeCount();
    }

    private void loadLabels(Activity context) {
        stateLabels.put(TaskStatus.CALCULATING_SIZE, context.getString(R.string.state_calculating_size));
        stateLabels.put(TaskStatus.INIT, context.getString(R.string.state_init));
        stateLabels.put(TaskStatus.RUNNING, context.getString(R.string.state_running));
        stateLabels.put(TaskStatus.COMPLETED, context.getString(R.string.state_completed));

        reasonLabels.put(TaskFailureReason.INACCESSIBLE, context.getString(R.string.fail_reason_inaccessible));
        reasonLabels.put(TaskFailureReason.DISCONNECTED, context.getString(R.string.fail_reason_disconnected));
        reasonLabels.put(TaskFailureReason.INSUFFICIENT_STORAGE, context.getString(R.string.fail_reason_insufficient_storage));
        reasonLabels.put(TaskFailureReason.USER_ACTION, context.getString(R.string.fail_reason_user_action));
        reasonLabels.put(TaskFailureReason.UNKNOWN, context.getString(R.string.fail_reason_unknown));
        reasonLabels.put(TaskFailureReason.UNABLE_TO_WRITE, context.getString(R.string.fail_reason_unable_to_write));

        // Construction fails if any status other than FAILED lacks a text, so a new TaskStatus
        // value needs a label here too.
        for (TaskStatus state : TaskStatus.values()) {
            if (stateLabels.containsKey(state) || state == TaskStatus.FAILED) {
                continue;
            }
            throw new IllegalStateException("Text value of state not defined");
        }
    }

    /**
     * Runs only when a row is first inflated. Setting the direction-dependent parts once holds
     * because rows are recycled only within their view type, and TransferSection fixes that type
     * by direction.
     */
    void initViewHolder(View v, TransferTask transfer) {
        final ViewGroup viewContainer = v.findViewById(R.id.viewGroup_transfer_container);
        final View spaceStart = v.findViewById(R.id.space_start);
        final View spaceEnd = v.findViewById(R.id.space_end);
        final ImageButton cancelButton = v.findViewById(R.id.imageButton_cancel);
        final ImageButton openButton = v.findViewById(R.id.imageButton_file_open);
        boolean send = transfer.direction == Direction.SEND;
        // Sending rows show the start spacer and hide the end one; receiving rows do the reverse.
        spaceStart.setVisibility(send ? View.VISIBLE : View.GONE);
        spaceEnd.setVisibility(!send ? View.VISIBLE : View.GONE);
        viewContainer.setBackgroundResource(send ? R.drawable.transfer_send_bg : R.drawable.transfer_receive_bg);

        // One listener pair per row view, kept in the buttons' tags so that each rebind only
        // updates their fields.
        CancelClickListener cancelListener = new CancelClickListener();
        OpenClickListener openClickListener = new OpenClickListener();
        cancelButton.setTag(cancelListener);
        openButton.setTag(openClickListener);
        cancelButton.setOnClickListener(cancelListener);
        openButton.setOnClickListener(openClickListener);
    }

    /**
     * Needs a view prepared by initViewHolder, since it casts the button tags to the listeners set
     * there.
     */
    final void updateViewWithPosition(View v, TransferTask transfer, int position) {
        final ImageButton cancelButton = v.findViewById(R.id.imageButton_cancel);
        final ImageButton openButton = v.findViewById(R.id.imageButton_file_open);
        ((CancelClickListener)cancelButton.getTag()).position = position;
        ((OpenClickListener) openButton.getTag()).transfer = transfer;
        updateRow(v, transfer);
    }

    final void updateProgress(View v, TransferTask transfer) {
        ProgressBar progress = v.findViewById(R.id.progress_horizontal);
        // Scales progress to units of 1/10000 of the size in double math: 512 of 1024 bytes gives
        // 5000, and 1 of 3 gives 3333 after truncation.
        int uiProgress = (int) ((double) transfer.getTransferred() * 10000.0 / (double) transfer.item.getSize());
        progress.setProgress(uiProgress);
    }

    private LayoutInflater getInflater() {
        return activity.getLayoutInflater();
    }

    final void updateRow(View v, TransferTask transfer) {
        TextView name = v.findViewById(R.id.textView_name);
        TextView size = v.findViewById(R.id.textView_size);
        TextView status = v.findViewById(R.id.textView_status);
        ImageButton cancelButton = v.findViewById(R.id.imageButton_cancel);
        ImageButton openButton = v.findViewById(R.id.imageButton_file_open);
        name.setText(transfer.item.getName());
        long length = transfer.item.getSize();
        // A negative size is shown as the undefined text rather than formatted.
        if (length < 0) {
            size.setText(R.string.undefined);
        } else {
            size.setText(FileUtils.formatSize(length));
        }
        status.setText(getStatusText(transfer));

        TaskStatus state = transfer.getDisplayStatus();
        // Cancel shows only while a task is INIT or RUNNING. INVISIBLE rather than GONE keeps the
        // row layout from shifting.
        cancelButton.setVisibility(
                state == TaskStatus.RUNNING || state == TaskStatus.INIT
                        ? View.VISIBLE
                        : View.INVISIBLE
        );
        openButton.setVisibility(
                state == TaskStatus.COMPLETED && transfer.direction == Direction.RECEIVE
                        ? View.VISIBLE
                        : View.INVISIBLE
        );

        updateProgress(v, transfer);
    }

    public void attachListener() {
        // A task picks up the current listener only when its row is next bound in getView. Tasks
        // bound earlier keep the previous one.
        listener = new TransferStateListener(this);
    }

    public void setTransfers(TransferSession session, List<TransferEntry> items) {
        this.session = session;
        // A copy: the session's list grows on its network thread, and ListView must not see it grow
        // before this call. Each later change comes with another setTransfers.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void detachListener() {
        listener = null;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public TransferEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // getKind() is used as a section key here.
        int sectionKey = items.get(position).getKind();
        SectionEntry entry = sections.get(sectionKey);
        // The global type is the section's offset plus its local type. A received task at key 1
        // gives 0 + 1 = 1. An entry whose kind has no section gets viewTypeCount, 2, which is the
        // extra type that getViewTypeCount adds.
        return entry != null
            ? entry.viewTypeOffset + entry.section.getItemViewType(position)
            : viewTypeCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TransferEntry transfer = items.get(position);
        SectionEntry entry = sections.get(transfer.getKind());
        // Any convertView offered here has the shared fallback type, so it can be returned as is.
        return entry != null
            ? entry.section.getView(position, convertView, parent, getInflater())
            : convertView == null ? new LinearLayout(activity) : convertView;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount + 1; // +1 for empty layout
    }

    private class SectionEntry {
        private final int viewTypeOffset;
        private final Section section;

        private SectionEntry(int viewTypeOffset, Section section) {
            this.viewTypeOffset = viewTypeOffset;
            this.section = section;
        }
    }

    /**
     * An inner class, so a section needs an adapter instance (hence adapter.super()). Local view
     * types must lie in 0 to getViewTypeCount()-1.
     */
    abstract class Section {
        public abstract int getViewTypeCount();
        public abstract int getItemViewType(int position);
        public abstract View getView(
                int position, View convertView, ViewGroup parent, LayoutInflater inflater);
    }

    private class CancelClickListener implements View.OnClickListener {
        /**
         * Rewritten on every bind, so a recycled row cancels the entry it now shows.
         */
        private int position;

        @Override
        public void onClick(View v) {
            // Cancellation is by position in the list, and the request goes to the session last
            // given to setTransfers.
            session.requestCancel(position);
        }
    }

    private class OpenClickListener implements View.OnClickListener {
        private TransferTask transfer;

        @Override
        public void onClick(View v) {
            // Sent files open from their source path. Received files open from their target path.
            String path = transfer.direction == Direction.SEND
                    ? transfer.item.getPath()
                    : transfer.item.getTargetPath(null);
            // When FileUtils cannot open the path, a cannot-open message is shown instead.
            if (!FileUtils.openFile(path, transfer.item.getExtension(), activity)) {
                FileUtils.showMessage(activity, R.string.cant_open_title, R.string.cant_open_msg);
            }
        }
    }
}
