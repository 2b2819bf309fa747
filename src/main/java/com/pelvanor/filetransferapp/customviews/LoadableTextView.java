/*
 * A text view that shows default text and appearance while a TextFetcher produces styled text on a
 * background AsyncTask, then replaces it with the result. The loading flag is set when a task
 * starts and cleared when the task delivers its result or cancelLoad drops it. loadText applies
 * the default text only while that flag is set. Tasks are keyed by source identity, so repeating
 * the same source leaves the current task alone.
 */
package com.pelvanor.filetransferapp.customviews;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

public class LoadableTextView extends AppCompatTextView {
    private TextLoadTask loadTask;
    private boolean loading = false;

    public LoadableTextView(Context context) {
        super(context);
    }

    public LoadableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextFromResource(int textRes, int appearRes) {
        setTextAndAppearance(getContext().getString(textRes), appearRes);
    }

    /**
     * Cancels only when the current task belongs to a different source than the one passed. For
     * the same source, or when there is no task, nothing happens.
     */
    public void cancelLoad(Object source) {
        if (loadTask != null && !loadTask.matchesSource(source)) {
            loading = false;
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public void loadTextFromResource(Object source, TextFetcher fetcher, int defTextRes, int defAppearanceRes) {
        loadText(source, fetcher, getContext().getString(defTextRes), defAppearanceRes);
    }

    public void loadText(Object source, TextFetcher fetcher, String defText, int defAppearanceRes) {
        // loadTask stays set after its task finishes. A repeated call with the same source
        // therefore starts nothing, and because loading is then false, the loaded text stays
        // instead of the default being reapplied.
        if (loadTask == null) {
            loading = true;
            loadTask = new TextLoadTask(source, this, fetcher);
            loadTask.execute();
        } else {
            if (!loadTask.matchesSource(source)) {
                loadTask.cancel(true);
                loading = true;
                loadTask = new TextLoadTask(source, this, fetcher);
                loadTask.execute();
            }
        }
        // Runs after execute. When called on the main thread, onPostExecute is posted back to that
        // thread, so the fetched text cannot arrive before this default is set.
        if (loading) {
            setTextAndAppearance(defText, defAppearanceRes);
        }
    }

    public void setTextAndAppearance(String text, int appearance) {
        setText(text);
        setTextAppearance(getContext(), appearance);
    }

    public boolean isLoading() {
        return loading;
    }

    public void setTextWithStyle(StyledText text) {
        setTextAndAppearance(text.text, text.appearance);
    }

    public void setUnderline(boolean underline) {
        int flags = getPaintFlags();
        if (underline) {
            flags |= Paint.UNDERLINE_TEXT_FLAG;
            setPaintFlags(flags);
        } else {
            // Subtracting the masked bit clears only the underline flag. For example, flags
            // holding UNDERLINE_TEXT_FLAG plus one other bit lose just the underline. If underline
            // was not set, the mask is 0 and the flags are unchanged.
            setPaintFlags(flags - (flags & Paint.UNDERLINE_TEXT_FLAG));
        }
    }

    public interface TextFetcher {
        StyledText fetch(Object source);
    }

    /**
     * Immutable pair of text and text-appearance style resource, passed from a fetcher to the
     * view.
     */
    public static class StyledText {
        public final String text;
        public final int appearance;

        public StyledText(Context context, int textResId, int appearanceResId) {
            this(context.getString(textResId), appearanceResId);
        }

        public StyledText(String text, int appearance) {
            this.text = text;
            this.appearance = appearance;
        }
    }

    private static class TextLoadTask extends AsyncTask<Object, Void, StyledText> {
        private final Object source;
        private final WeakReference<LoadableTextView> viewRef;
        private final TextFetcher fetcher;

        private TextLoadTask(Object source, LoadableTextView view, TextFetcher fetcher) {
            this.source = source;
            viewRef = new WeakReference<>(view);
            this.fetcher = fetcher;
        }

        private boolean matchesSource(Object source) {
            return this.source == source;
        }

        @Override
        protected void onPostExecute(StyledText text) {
            LoadableTextView view = viewRef.get();
            if (view == null) return;
            // Cleared before the text is set, so isLoading already reports false when the fetched
            // text appears.
            view.loading = false;
            view.setTextWithStyle(text);
        }

        @Override
        protected StyledText doInBackground(Object... ignored) {
            // Runs off the main thread, so the fetcher must not touch views.
            return fetcher.fetch(source);
        }
    }
}
