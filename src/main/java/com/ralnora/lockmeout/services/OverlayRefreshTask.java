package com.ralnora.lockmeout.services;

/**
 * First of three steps: overlay flags (true, false), wait 100 ms, flags (true, true), wait 500 ms,
 * then finish with url.
 */
class OverlayRefreshTask implements Runnable {

    final DetectionAccessibilityService service;
    final String url;

    OverlayRefreshTask(DetectionAccessibilityService service, String url) {
        this.service = service;
        this.url = url;
    }

    @Override
    public void run() {
        service.updateOverlayFlags(true, false);
        service.handler.postDelayed(new OverlayRefreshStep(this), 100);
    }

}
