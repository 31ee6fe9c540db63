/*
 * Holds per-rule values that change while rules are enforced: two notification ids, the last lock
 * time and a progress counter, keyed by the UUID of the usage rule they belong to. Equality and
 * hashing use that UUID alone, so one instance per rule can be kept in hash-based collections. The
 * copy constructor copies the values under a new rule UUID.
 */
package com.ralnora.lockmeout.models;

import java.util.UUID;

public class UsageRuleServiceOnlyProperties {
    private static final String TAG = "LockMeOut." + UsageRuleServiceOnlyProperties.class.getSimpleName();
    private final UUID uuidUsageRule;
    private int notificationIdReminder;
    private int notificationIdLockedOut;
    private long timeLastLocked;
    private int progress;

    /**
     * Copies all four values from another instance but binds them to the given rule UUID, so a
     * copied rule starts with the same notification ids, lock time and progress.
     */
    public UsageRuleServiceOnlyProperties(UsageRuleServiceOnlyProperties usageRuleServiceOnlyPropertiesICopy, UUID usageRuleUUID) {
        uuidUsageRule = usageRuleUUID;
        notificationIdReminder = usageRuleServiceOnlyPropertiesICopy.getNotificationIdReminder();
        notificationIdLockedOut = usageRuleServiceOnlyPropertiesICopy.getNotificationIdLockedOut();
        timeLastLocked = usageRuleServiceOnlyPropertiesICopy.getTimeLastLocked();
        progress = usageRuleServiceOnlyPropertiesICopy.getProgress();
    }

    /**
     * New instances start with ids, lock time and progress all 0.
     */
    public UsageRuleServiceOnlyProperties(UUID usageRuleUUID) {
        this.uuidUsageRule = usageRuleUUID;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof UsageRuleServiceOnlyProperties && this.getUsageRuleUUID().equals(((UsageRuleServiceOnlyProperties) obj).getUsageRuleUUID()));
    }

    public int getNotificationIdLockedOut() {
        return notificationIdLockedOut;
    }

    public int getNotificationIdReminder() {
        return notificationIdReminder;
    }

    public int getProgress() {
        return progress;
    }

    public long getTimeLastLocked() {
        return timeLastLocked;
    }

    public UUID getUsageRuleUUID() {
        return uuidUsageRule;
    }

    @Override
    public int hashCode() {
        return uuidUsageRule.hashCode();
    }

    public void setNotificationIdLockedOut(int id) {
        notificationIdLockedOut = id;
    }

    public void setNotificationIdReminder(int id) {
        notificationIdReminder = id;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTimeLastLocked(long timeLastLocked) {
        this.timeLastLocked = timeLastLocked;
    }
}
