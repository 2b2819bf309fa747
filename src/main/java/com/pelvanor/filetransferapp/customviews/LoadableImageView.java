/*
 * An image view that shows a default image and then swaps in a result loaded in the background by
 * a caller-supplied ImageFetcher. loadImage starts one AsyncTask per source and cancels the
 * previous task when the source changes. The task holds the view only weakly. When it finishes, it
 * applies the result if that result is a Bitmap or a Drawable. When inflated from XML, the default
 * image comes from the view's first styleable attribute.
 */
package com.pelvanor.filetransferapp.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.pelvanor.filetransferapp.R;

import java.lang.ref.WeakReference;

public class LoadableImageView extends AppCompatImageView {
    private int defaultImageResource;
    private ImageLoadTask loadTask;

    public LoadableImageView(Context context) {
        super(context);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LoadableImageView, 0, 0);
        // Index 0 of the styleable array. A missing attribute yields 0, which showDefaultImage
        // treats as "clear the image".
        int imageResId = attributes.getResourceId(0, 0);
        attributes.recycle();
        setDefaultImageResource(imageResId);
        showDefaultImage();
    }

    public void loadImage(Object source, ImageFetcher customFetch) {
        if (loadTask == null) {
            showDefaultImage();
            loadTask = new ImageLoadTask(source, this, customFetch);
            loadTask.execute();
        } else {
            // Sources are compared by identity. An equal but distinct object restarts the load.
            // The same object leaves the running or finished task alone and keeps whatever image
            // is showing.
            if (!loadTask.matchesSource(source)) {
                showDefaultImage();
                // cancel(true) interrupts the background fetch. A cancelled AsyncTask runs
                // onCancelled instead of onPostExecute, so its stale result never reaches the
                // view.
                loadTask.cancel(true);
                loadTask = new ImageLoadTask(source, this, customFetch);
                loadTask.execute();
            }
        }
    }

    public void showDefaultImage() {
        if (defaultImageResource != 0) {
            setImageResource(defaultImageResource);
        } else {
            setImageBitmap(null);
        }
    }

    public void setDefaultImageResource(int imageResId) {
        this.defaultImageResource = imageResId;
    }

    public interface ImageFetcher {
        Object fetch(Object source);
    }

    private static class ImageLoadTask extends AsyncTask {
        private final Object source;
        /**
         * Weak, so a pending load does not keep a detached view alive. onPostExecute drops the
         * result if the view was collected.
         */
        private final WeakReference<LoadableImageView> viewRef;
        private final ImageFetcher fetcher;

        private ImageLoadTask(Object source, LoadableImageView view, ImageFetcher fetcher) {
            this.source = source;
            this.viewRef = new WeakReference<>(view);
            this.fetcher = fetcher;
        }

        private boolean matchesSource(Object source) {
            return this.source == source;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetcher.fetch(source);
        }

        @Override
        protected void onPostExecute(Object result) {
            LoadableImageView view = viewRef.get();
            // A null result leaves the default image showing. Results that are neither Bitmap nor
            // Drawable are also ignored.
            if (view == null || result == null) {
                return;
            }
            if (result instanceof Bitmap) {
                view.setImageBitmap((Bitmap) result);
            } else if (result instanceof Drawable){
                view.setImageDrawable((Drawable) result);
            }
        }
    }
}
