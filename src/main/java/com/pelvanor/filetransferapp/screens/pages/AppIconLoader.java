/*
 * Supplies app icons to LoadableImageView. The PackageManager is read from the owning page's
 * activity once, and each fetch casts the item to AppItem and asks it for its icon.
 */
package com.pelvanor.filetransferapp.screens.pages;

import android.content.pm.PackageManager;

import com.pelvanor.filetransferapp.transfer.AppItem;
import com.pelvanor.filetransferapp.customviews.LoadableImageView;

class AppIconLoader implements LoadableImageView.ImageFetcher {

    final AppsPage page;

    private final PackageManager packageManager;

    AppIconLoader(AppsPage owner) {
        page = owner;
        packageManager = owner.getActivity().getPackageManager();
    }

    @Override public Object fetch(Object item) {
        return ((AppItem) item).loadIcon(packageManager);
    }

}
