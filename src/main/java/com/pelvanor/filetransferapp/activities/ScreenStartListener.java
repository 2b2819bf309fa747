package com.pelvanor.filetransferapp.activities;

import android.view.animation.Animation;

/**
 * When the incoming screen's animation ends, sets gate.enterIdle and processes pending work.
 */
class ScreenStartListener implements Animation.AnimationListener {

    final NavigationActivity activity;

    ScreenStartListener(final NavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Posted twice so that the flag is set only after the work already queued on the handler
        activity.handler.post(() -> activity.handler.post(() -> {
            activity.gate.enterIdle = true;
            activity.processPending();
        }));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
