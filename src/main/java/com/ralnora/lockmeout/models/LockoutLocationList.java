/*
 * Pairs a name with a list of LockoutLocation circles. Every way in copies the list into a new
 * ArrayList; the list is copied, but its elements are not. getListLockoutLocations returns the
 * stored list itself, so edits made through it change this object.
 */
package com.ralnora.lockmeout.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of locations. As with WebsiteList, equality and hash use only the name, and the
 * constructors and the setter copy the given list.
 */
public class LockoutLocationList {
    private String name;
    private List<LockoutLocation> listLockoutLocations;

    public LockoutLocationList(LockoutLocationList original) {
        this.name = original.getName();
        this.listLockoutLocations = new ArrayList<>(original.getListLockoutLocations());
    }

    public LockoutLocationList(String name, List<LockoutLocation> listLockoutLocations) {
        this.name = name;
        this.listLockoutLocations = new ArrayList<>(listLockoutLocations);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the name is compared, so two lists with the same name but different places are
        // equal.
        return obj == this || (obj instanceof LockoutLocationList && this.getName().equals(((LockoutLocationList) obj).getName()));
    }

    public List<LockoutLocation> getListLockoutLocations() {
        return listLockoutLocations;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // This hash follows equals. Renaming through setName while the object is a key in a
        // HashSet or HashMap leaves it in the wrong bucket.
        return getName().hashCode();
    }

    public void setListLockoutLocations(List<LockoutLocation> listLockoutLocations) {
        this.listLockoutLocations = new ArrayList<>(listLockoutLocations);
    }

    public void setName(String name) {
        this.name = name;
    }
}
