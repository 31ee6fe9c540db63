/*
 * Middle step of the scroll branch: unless interrupted, it taps screen point 0,0, updates overlay
 * flags with true, true and after 100 ms runs ClearAccessibilityMenuFlagRunnable.
 */
package com.ralnora.lockmeout.services;

class ScrollGestureRunnable implements Runnable {
    final RetryStepRunnable retryStep;

    ScrollGestureRunnable(RetryStepRunnable retryStep) {
        this.retryStep = retryStep;
    }

    @Override
    public void run() {
        // Only scrollFlag is forwarded to this check; the other GoHomeWaitRunnable flags are
        // passed as false.
        if (retryStep.goHomeWait.service.wasRemoveAppFromRecentAppsInterrupted(
                true, false, true , false, false,
                false, retryStep.goHomeWait.scrollFlag, false)) {
            retryStep.goHomeWait.service.retryRemoveAppFromRecentApps();
        } else {
            retryStep.goHomeWait.service.tapPointOnScreen(0, 0, false);

            retryStep.goHomeWait.service.updateOverlayFlags(true, true);

            retryStep.goHomeWait.handler.postDelayed(new ClearAccessibilityMenuFlagRunnable(this),
                    100);
        }
    }
}
