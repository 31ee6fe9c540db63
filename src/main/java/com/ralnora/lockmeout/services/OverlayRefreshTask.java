package com.ralnora.lockmeout.services;

/**
 * First of three steps: overlay flags (true, false), wait 100 ms, flags (true, true), wait 500 ms,
 * then finish with packageNameBrowser.
 */
class OverlayRefreshTask implements Runnable {

    final DetectionAccessibilityService service;
    final String packageNameBrowser;

    OverlayRefreshTask(DetectionAccessibilityService service, String packageNameBrowser) {
        this.service = service;
        this.packageNameBrowser = packageNameBrowser;
    }

    @Override
    public void run() {
        service.updateOverlayFlags(true, false);
        service.handler.postDelayed(new OverlayRefreshStep(this), 100);
    }

}
