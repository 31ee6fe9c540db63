// Stand-in for Google Maps (com.google.android.gms.maps), which is not served here: the map draws
// nothing but keeps its camera, markers, circles and listeners as plain objects. See GoogleMap.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
