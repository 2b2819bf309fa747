package com.pelvanor.filetransferapp.util.tethering;

/**
 * Result of one TetheringHelper start request, delivered on the handler given with it.
 */
public abstract class TetheringCallback {
    public abstract void onTetheringStarted();

    public abstract void onTetheringFailed();
}
