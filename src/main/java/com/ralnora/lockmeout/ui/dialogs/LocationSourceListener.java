/*
 * Acts as the map's location source: activation stores the map's listener in the dialog and feeds
 * it any location already known, so the my-location layer shows it at once; deactivation drops the
 * listener.
 */
package com.ralnora.lockmeout.ui.dialogs;

import com.google.android.gms.maps.LocationSource;

class LocationSourceListener implements LocationSource {
    final MapReadyCallback callback;

    LocationSourceListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener a2) {
        callback.dialog.locationListener = a2;

        if (callback.dialog.currentLocation != null) {
            callback.dialog.locationListener.onLocationChanged(callback.dialog.currentLocation);
        }
    }

    @Override
    public void deactivate() {
        callback.dialog.locationListener = null;
    }
}
