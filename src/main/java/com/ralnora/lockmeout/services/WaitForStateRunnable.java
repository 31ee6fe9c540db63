/*
 * Runs 100 ms after the swipe gesture completes. Unless interrupted, it waits a further 500 ms on
 * the callback's handler and then runs ResumeRunnable, so removal is reported as finished about
 * 600 ms after the swipe.
 */
package com.ralnora.lockmeout.services;

import android.os.Handler;

class WaitForStateRunnable implements Runnable {
    final SwipeGestureCallback swipeCallback;
    final Handler handler;

    WaitForStateRunnable(SwipeGestureCallback swipeCallback, Handler handler) {
        this.swipeCallback = swipeCallback;
        this.handler = handler;
    }

    @Override
    public void run() {
        // This check passes false for every argument after the first.
        if (swipeCallback.launcherSwipe.taskLockButton.openRecents.removePip
                .goHome.relaunch.service.wasRemoveAppFromRecentAppsInterrupted(true,
                false, false, false, false, false, false,
                false)) {
            swipeCallback.launcherSwipe.taskLockButton.openRecents.removePip
                    .goHome.relaunch.service.retryRemoveAppFromRecentApps();
        } else {
            handler.postDelayed(new ResumeRunnable(this), 500L);
        }
    }
}
