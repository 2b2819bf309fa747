/*
 * Image variant of MediaGridPage: it reads pictures from external media storage, groups them by
 * folder display name, builds ImageItems, uses thumbnails from ImageIconLoader as icons and shows
 * a picture placeholder.
 */
package com.pelvanor.filetransferapp.screens.pages;

import android.net.Uri;
import android.provider.MediaStore;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.transfer.ImageItem;
import com.pelvanor.filetransferapp.transfer.PreviewableItem;
import com.pelvanor.filetransferapp.customviews.LoadableImageView;
import com.pelvanor.filetransferapp.activities.NavigationActivity;

public class ImagesPage extends MediaGridPage {

    public ImagesPage(NavigationActivity activity) {
        super(activity);
    }

    /**
     * Turns the values read for one media row into an ImageItem, with the folder display name as
     * the bucket.
     */
    @Override protected PreviewableItem createItem(String title, String bucket, long length, String filePath) {
        return new ImageItem(title, bucket, length, filePath);
    }

    @Override protected String getSelectionKey() {
        return "SelectedImages";
    }

    /**
     * The bucket display name column, so images are grouped by the name of the folder holding
     * them.
     */
    @Override protected String getBucketColumn() {
        return MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
    }

    @Override protected Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Returns a new loader on each call, reading the icon size from this page's activity
     * resources.
     */
    @Override protected LoadableImageView.ImageFetcher getIconProvider() {
        return new ImageIconLoader(this);
    }

    @Override protected int getPlaceholderResId() {
        return R.drawable.picture_icon;
    }

}
