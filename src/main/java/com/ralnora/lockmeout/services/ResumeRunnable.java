/*
 * Last link of the removal chain: it reaches the service back through every earlier step and
 * reports the removal as finished with onRecentAppRemovalFinished(true).
 */
package com.ralnora.lockmeout.services;

class ResumeRunnable implements Runnable {
    final WaitForStateRunnable waitForState;

    ResumeRunnable(WaitForStateRunnable waitForState) {
        this.waitForState = waitForState;
    }

    @Override
    public void run() {
        waitForState.swipeCallback.launcherSwipe.taskLockButton.openRecents.removePip
                .goHome.relaunch.service.onRecentAppRemovalFinished(true);
    }
}
