/*
 * Shows videos from the external video content URI, grouped by bucket display name, as VideoItem
 * objects. Their thumbnails serve as icons, and a video placeholder shows until each thumbnail
 * loads.
 */
package com.pelvanor.filetransferapp.screens.pages;

import android.net.Uri;
import android.provider.MediaStore;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.activities.NavigationActivity;
import com.pelvanor.filetransferapp.customviews.LoadableImageView;
import com.pelvanor.filetransferapp.transfer.PreviewableItem;
import com.pelvanor.filetransferapp.transfer.VideoItem;

public class VideoPage extends MediaGridPage {
    public VideoPage(NavigationActivity context) {
        super(context);
    }

    @Override
    protected PreviewableItem createItem(String title, String bucket, long length, String filePath) {
        return new VideoItem(title, bucket, length, filePath);
    }

    /**
     * Returns the fixed key string this page supplies to the inherited selection code.
     */
    @Override
    protected String getSelectionKey() {
        return "SelectedVideos";
    }

    @Override
    protected String getBucketColumn() {
        return MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
    }

    @Override
    protected Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected LoadableImageView.ImageFetcher getIconProvider() {
        // The cast to VideoItem holds because createItem builds only VideoItems, and both cells
        // and bucket headers draw their icons from those items.
        return item -> ((VideoItem) item).createThumbnail();
    }

    @Override
    protected int getPlaceholderResId() {
        return R.drawable.video_icon;
    }
}
