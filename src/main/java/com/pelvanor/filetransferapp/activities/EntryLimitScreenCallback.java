/*
 * Transition handler that refuses to advance a screen further by throwing
 * IllegalArgumentException, while retreating pauses the current screen through onPause.
 */
package com.pelvanor.filetransferapp.activities;

import com.pelvanor.filetransferapp.screens.BaseScreen;

final class EntryLimitScreenCallback implements NavigationActivity.TransitionHandler {
    @Override
    public void advance(BaseScreen currentScreen) {
        throw new IllegalArgumentException("No further entry of screen");
    }

    @Override
    public void retreat(BaseScreen currentScreen) {
        currentScreen.onPause();
    }
}
