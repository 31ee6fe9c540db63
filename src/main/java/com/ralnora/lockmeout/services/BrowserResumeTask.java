/*
 * Stored by BrowserWatchTask as the service's pending runnable; re-enters the safe-URL navigation
 * with false and attempts + 1.
 */
package com.ralnora.lockmeout.services;

class BrowserResumeTask implements Runnable {

    private final BrowserWatchTask task;

    BrowserResumeTask(BrowserWatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.service.navigateAwayFromBlockedUrlByEnteringSafeUrl(task.node, task.identifier, task.secondIdentifier, false, task.attempts + 1);
    }

}
