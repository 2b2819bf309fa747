/*
 * Implements NavigationActivity.TransitionHandler by passing each direction straight to one
 * BaseScreen lifecycle call. It holds no fields, so the same instance works for every screen.
 */
package com.pelvanor.filetransferapp.activities;

import com.pelvanor.filetransferapp.screens.BaseScreen;

/**
 * Advancing starts the screen and retreating destroys it.
 */
final class StartDestroyScreenCallback implements NavigationActivity.TransitionHandler {
    @Override
    public void advance(BaseScreen currentScreen) {
        currentScreen.onStart();
    }

    @Override
    public void retreat(BaseScreen currentScreen) {
        currentScreen.onDestroy();
    }
}
