/*
 * Produces square image thumbnails for LoadableImageView, sized from the icon_size dimension and
 * requested from each ImageItem.
 */
package com.pelvanor.filetransferapp.screens.pages;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.transfer.ImageItem;
import com.pelvanor.filetransferapp.customviews.LoadableImageView;

class ImageIconLoader implements LoadableImageView.ImageFetcher {

    final ImagesPage page;

    final int iconWidth, iconHeight;

    ImageIconLoader(ImagesPage owner) {
        page = owner;
        // getDimension returns pixels as a float; the cast truncates, so 48.75 becomes 48. Both
        // sides read icon_size, so thumbnails are square.
        iconWidth = (int) owner.getActivity().getResources().getDimension(R.dimen.icon_size);
        iconHeight = (int) owner.getActivity().getResources().getDimension(R.dimen.icon_size);
    }

    @Override public Object fetch(Object item) {
        return ((ImageItem) item).getThumbnail(iconWidth, iconHeight);
    }

}
