/*
 * Copies five fields out of an Android Location in the constructor and rebuilds a Location from
 * them in toLocation. Other Location data, such as altitude, speed and bearing, is not kept. A
 * round trip therefore keeps only provider, time, position and accuracy.
 */
package com.ralnora.lockmeout.models;

import android.location.Location;

import java.util.Objects;

/**
 * The plain fields of a location fix, so it can be stored as JSON and sent to the service. Equal
 * when all fields are equal.
 */
public class SimpleLocation {
    private String provider;
    private long time;
    private double latitude;
    private double longitude;
    private float accuracy;

    public SimpleLocation(Location location) {
        this.provider = location.getProvider();
        this.time = location.getTime();
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SimpleLocation)) {
            return false;
        }
        SimpleLocation other = (SimpleLocation) obj;
        // Double.compare and Float.compare treat NaN as equal to NaN and 0.0 as unequal to -0.0.
        // This matches how the boxed values hash in Objects.hash, so equals and hashCode agree.
        return Objects.equals(provider, other.provider) && time == other.time
                && Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0
                && Float.compare(accuracy, other.accuracy) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(provider, time, latitude, longitude, accuracy);
    }

    public Location toLocation() {
        // Each call builds a new Location, so changes made to the result do not reach this object.
        Location location = new Location(provider);
        location.setTime(time);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }
}
