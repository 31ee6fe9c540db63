/*
 * Posted 500 ms after ReattemptNodeActionTask's back press; retries the safe-URL navigation with
 * true and the same attempt count, unlike the browser tasks, which add one.
 */
package com.ralnora.lockmeout.services;

class ReattemptNodeActionCallback implements Runnable {
    
    private final ReattemptNodeActionTask task;
    ReattemptNodeActionCallback(ReattemptNodeActionTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.service.navigateAwayFromBlockedUrlByEnteringSafeUrl(task.node, task.identifier, task.secondIdentifier, true, task.attempts);
    }
    
}
