package com.ralnora.lockmeout.models;

/**
 * One app in an app list. Equality and hash use only the package name, so an item built from a
 * package name alone finds the stored item whatever its label or checked state.
 */
public class AppListItem {
    private String packageName;
    private String appName;
    private boolean enabled;

    public AppListItem(String packageName, String appName, boolean enabled) {
        this.packageName = packageName;
        this.appName = appName;
        this.enabled = enabled;
    }

    public AppListItem(AppListItem original) {
        this.packageName = original.getPackageName();
        this.appName = original.getAppName();
        this.enabled = original.isEnabled();
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof AppListItem && this.getPackageName().equals(((AppListItem) obj).getPackageName()));
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public int hashCode() {
        return getPackageName().hashCode();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void toggleEnabled() {
        enabled = !enabled;
    }
}
