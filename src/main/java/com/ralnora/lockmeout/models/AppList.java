package com.ralnora.lockmeout.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of apps. As with WebsiteList, equality and hash use only the name, and the
 * constructors and the setter copy the given list.
 */
public class AppList {
    private String name;
    private List<AppListItem> listApps;

    public AppList(AppList original) {
        this.name = original.getName();
        this.listApps = new ArrayList<>(original.getListApps());
    }

    public AppList(String name, List<AppListItem> listApps) {
        this.name = name;
        this.listApps = new ArrayList<>(listApps);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof AppList && this.getName().equals(((AppList) obj).getName()));
    }

    public List<AppListItem> getListApps() {
        return listApps;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    public void setListApps(List<AppListItem> listApps) {
        this.listApps = new ArrayList<>(listApps);
    }

    public void setName(String name) {
        this.name = name;
    }
}
