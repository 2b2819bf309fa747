package com.pelvanor.filetransferapp.transfer;

/**
 * An item that has a subtitle, the name of the group it is listed under.
 */
public abstract class PreviewableItem extends TransferItem {
    public abstract String getSubtitle();
}
