/*
 * Holds what is needed to find a snoozed notification again: its app, its key and two flags. Only
 * the constructor sets the fields, since there are no setters, so a record's hash stays fixed
 * while it sits in a hash-based set.
 */
package com.ralnora.lockmeout.models;

import java.util.Objects;

/**
 * A notification the listener service has snoozed. Equal when all four fields are equal, so a
 * record rebuilt from the same notification finds the stored one.
 */
public class HiddenNotification {
    private String packageName;
    private String key;
    private boolean ongoing;
    private boolean tamperingNotification;

    public HiddenNotification(String packageName, String key, boolean ongoing, boolean tamperingNotification) {
        this.packageName = packageName;
        this.key = key;
        this.ongoing = ongoing;
        this.tamperingNotification = tamperingNotification;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof HiddenNotification)) {
            return false;
        }
        HiddenNotification other = (HiddenNotification) obj;
        // Objects.equals allows a null packageName or key. Two nulls match, but a null and a value
        // do not.
        return Objects.equals(packageName, other.packageName) && Objects.equals(key, other.key)
                && ongoing == other.ongoing && tamperingNotification == other.tamperingNotification;
    }

    public String getKey() {
        return key;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public int hashCode() {
        // Objects.hash covers the same four fields as equals, so the two agree. It also accepts
        // null fields.
        return Objects.hash(packageName, key, ongoing, tamperingNotification);
    }

    public boolean isOngoing() {
        return ongoing;
    }

    public boolean isTamperingNotification() {
        return tamperingNotification;
    }
}
