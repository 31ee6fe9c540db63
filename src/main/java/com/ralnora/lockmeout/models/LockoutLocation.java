package com.ralnora.lockmeout.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * A circle on the map: a centre and a radius in metres. Equal when both centre and radius are
 * equal, so a location rebuilt from a drawn circle finds the stored one.
 */
public class LockoutLocation {
    private LatLng latLng;
    private float radius;

    public LockoutLocation(LatLng latLng, float radius) {
        this.latLng = latLng;
        this.radius = radius;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof LockoutLocation
                && Float.compare(radius, ((LockoutLocation) obj).getRadius()) == 0
                && latLng.equals(((LockoutLocation) obj).getLatLng()));
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public int hashCode() {
        return 31 * latLng.hashCode() + Float.hashCode(radius);
    }
}
