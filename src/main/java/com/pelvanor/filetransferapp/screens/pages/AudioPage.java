/*
 * Audio variant of MediaGridPage: it reads tracks from external media storage, groups them by
 * album, builds AudioItems, uses each track's embedded cover as its icon and shows a music
 * placeholder.
 */
package com.pelvanor.filetransferapp.screens.pages;

import android.net.Uri;
import android.provider.MediaStore;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.transfer.PreviewableItem;
import com.pelvanor.filetransferapp.transfer.AudioItem;
import com.pelvanor.filetransferapp.customviews.LoadableImageView;
import com.pelvanor.filetransferapp.activities.NavigationActivity;

public class AudioPage extends MediaGridPage {

    public AudioPage(NavigationActivity activity) {
        super(activity);
    }

    /**
     * Turns the values read for one media row into an AudioItem, with the album as the bucket.
     */
    @Override protected PreviewableItem createItem(String title, String bucket, long length, String filePath) {
        return new AudioItem(title, bucket, length, filePath);
    }

    @Override protected String getSelectionKey() {
        return "SelectedAudios";
    }

    /**
     * The album column, so tracks are grouped by album rather than by folder.
     */
    @Override protected String getBucketColumn() {
        return MediaStore.Audio.Media.ALBUM;
    }

    @Override protected Uri getContentUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * A new lambda on each call; it casts the item to AudioItem and returns whatever extractCover
     * yields.
     */
    @Override protected LoadableImageView.ImageFetcher getIconProvider() {
        return item -> ((AudioItem) item).extractCover();
    }

    @Override protected int getPlaceholderResId() {
        return R.drawable.music_icon;
    }

}
