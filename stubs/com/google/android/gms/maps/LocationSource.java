// Stand-in for Google Maps (com.google.android.gms.maps), which is not served here: the map draws
// nothing but keeps its camera, markers, circles and listeners as plain objects. See GoogleMap.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
