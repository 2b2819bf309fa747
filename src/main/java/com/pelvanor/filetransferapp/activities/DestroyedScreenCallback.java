/*
 * Transition handler for an already destroyed screen: advancing and retreating both throw
 * IllegalArgumentException, so any further transition fails.
 */
package com.pelvanor.filetransferapp.activities;

import com.pelvanor.filetransferapp.screens.BaseScreen;

final class DestroyedScreenCallback implements NavigationActivity.TransitionHandler {
    @Override
    public void advance(BaseScreen currentScreen) {
        throw new IllegalArgumentException("Cannot enter after destroyed");
    }

    @Override
    public void retreat(BaseScreen currentScreen) {
        throw new IllegalArgumentException("Not further exit of screen");
    }
}
