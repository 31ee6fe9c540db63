/*
 * Posted 100 ms later by BrowserWatchTask while the browser window stays active; re-enters the
 * safe-URL navigation with attempts raised by one.
 */
package com.ralnora.lockmeout.services;

class BrowserRetryTask implements Runnable {

    private final BrowserWatchTask task;

    BrowserRetryTask(BrowserWatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.service.navigateAwayFromBlockedUrlByEnteringSafeUrl(task.node, task.identifier, task.secondIdentifier, false, task.attempts + 1);
    }

}
