package com.ralnora.lockmeout.services;

class OverlayRefreshStep implements Runnable {

    final OverlayRefreshTask task;

    OverlayRefreshStep(OverlayRefreshTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Goes back before the overlay flags are set back to (true, true).
        task.service.goBack();
        task.service.updateOverlayFlags(true, true);
        task.service.handler.postDelayed(new OverlayRefreshFinalStep(this), 500);
    }

}
