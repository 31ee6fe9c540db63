// Stand-in for Google Maps (com.google.android.gms.maps), which is not served here: the map draws
// nothing but keeps its camera, markers, circles and listeners as plain objects. See GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A new camera target, with a zoom or (NaN) the current zoom.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
