package com.pelvanor.filetransferapp.activities;

import android.view.View;
import android.view.animation.Animation;

/**
 * Removes the outgoing screen's view when its animation ends, then sets gate.exitIdle and processes
 * pending work.
 */
class ScreenExitListener implements Animation.AnimationListener {

    final View view;
    final NavigationActivity host;

    ScreenExitListener(final NavigationActivity host, final View view) {
        this.host = host;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The view is removed right away; only the flag update and processPending are deferred.
        host.container.removeView(view);
        // Posted twice so that the flag is set only after the work already queued on the handler
        host.handler.post(() -> host.handler.post(() -> {
            host.gate.exitIdle = true;
            host.processPending();
        }));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
