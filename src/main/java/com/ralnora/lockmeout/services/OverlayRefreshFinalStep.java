/*
 * Last step of the overlay refresh: 500 ms after the back press, it hands the browser package to
 * finishNavigatingAwayFromUrl with both options false.
 */
package com.ralnora.lockmeout.services;

class OverlayRefreshFinalStep implements Runnable {

    private final OverlayRefreshStep step;

    OverlayRefreshFinalStep(OverlayRefreshStep step) {
        this.step = step;
    }

    @Override
    public void run() {
        step.task.service.finishNavigatingAwayFromUrl(step.task.packageNameBrowser, false, false);
    }

}
