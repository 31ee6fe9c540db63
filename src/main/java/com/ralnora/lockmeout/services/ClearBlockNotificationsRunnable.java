/*
 * Ends the Select to Speak branch of the home-and-retry chain by clearing the service's
 * blockNotifications flag. It then retries if interrupted, or else restarts recent-app removal
 * with true, false.
 */
package com.ralnora.lockmeout.services;

class ClearBlockNotificationsRunnable implements Runnable {
    final RetryStepRunnable retryStep;

    ClearBlockNotificationsRunnable(RetryStepRunnable retryStep) {
        this.retryStep = retryStep;
    }

    @Override
    public void run() {
        retryStep.goHomeWait.service.blockNotifications = false;

        // Differs from the scroll branch's final check only in passing true as the third argument.
        if (retryStep.goHomeWait.service.wasRemoveAppFromRecentAppsInterrupted(
                true, false, true , false, false,
                false, false, false)) {
            retryStep.goHomeWait.service.retryRemoveAppFromRecentApps();
        } else {
            retryStep.goHomeWait.service.removeAppFromRecentApps(true, false);
        }
    }
}
