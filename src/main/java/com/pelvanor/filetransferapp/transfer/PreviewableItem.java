package com.pelvanor.filetransferapp.transfer;

/**
 * An item that has a separate preview path.
 */
public abstract class PreviewableItem extends TransferItem {
    public abstract String getPreviewPath();
}
