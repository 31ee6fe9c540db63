package com.ralnora.lockmeout.ui.dialogs;

class LocationSourceListener implements y0.d_2 {
    final MapReadyCallback callback;

    LocationSourceListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void r(y0.d_2.a_2 a2) {
        // Replays the known location so it shows at once instead of waiting for the next fix.
        callback.dialog.locationListener = a2;

        if (callback.dialog.currentLocation != null) {
            callback.dialog.locationListener.onLocationChanged(callback.dialog.currentLocation);
        }
    }

    @Override
    public void q() {
        // Cleared so updateCurrentLocation stops forwarding fixes.
        callback.dialog.locationListener = null;
    }
}
