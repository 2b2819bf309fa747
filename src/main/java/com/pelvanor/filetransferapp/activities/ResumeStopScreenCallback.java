/*
 * Forwards each transition direction to a single BaseScreen lifecycle call. It has no fields, so
 * one instance can serve any screen it is handed.
 */
package com.pelvanor.filetransferapp.activities;

import com.pelvanor.filetransferapp.screens.BaseScreen;

/**
 * Advancing resumes the screen and retreating stops it.
 */
final class ResumeStopScreenCallback implements NavigationActivity.TransitionHandler {
    @Override
    public void advance(BaseScreen currentScreen) {
        currentScreen.onResume();
    }

    @Override
    public void retreat(BaseScreen currentScreen) {
        currentScreen.onStop();
    }
}
