/*
 * Final step of the scroll branch of the home-and-retry chain. It clears the service's
 * accessibilityMenuDetected flag, then retries if an interruption is reported, or else restarts
 * recent-app removal with true, false.
 */
package com.ralnora.lockmeout.services;

class ClearAccessibilityMenuFlagRunnable implements Runnable {
    final ScrollGestureRunnable scrollGesture;

    ClearAccessibilityMenuFlagRunnable(ScrollGestureRunnable scrollGesture) {
        this.scrollGesture = scrollGesture;
    }

    @Override
    public void run() {
        // Reset first, so the flag is false whichever of the two calls below runs.
        scrollGesture.retryStep.goHomeWait.service.accessibilityMenuDetected = false;

        if (scrollGesture.retryStep.goHomeWait.service.wasRemoveAppFromRecentAppsInterrupted(
                true, false, false , false, false,
                false, false, false)) {
            scrollGesture.retryStep.goHomeWait.service.retryRemoveAppFromRecentApps();
        } else {
            scrollGesture.retryStep.goHomeWait.service.removeAppFromRecentApps(true, false);
        }
    }
}
