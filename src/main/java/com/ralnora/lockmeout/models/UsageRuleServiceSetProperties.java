/*
 * Holds the changing state for one usage rule, namely progress, last lock time and two
 * notification ids, keyed by the rule's UUID. Equality and hashing depend only on that UUID, so
 * instances work as stable keys in hash-based collections while their other fields change.
 */
package com.ralnora.lockmeout.models;

import java.util.UUID;

public class UsageRuleServiceSetProperties {
    private static final String TAG = "LockMeOut.UsageRuleServiceSetProperties";

    private final UUID uuidUsageRule;
    private int progress;
    private long timeLastLocked;
    private int notificationIdLockedOut;
    private int notificationIdReminder;

    /**
     * Copies the four changeable values from an existing instance but binds them to a different
     * rule UUID. The source must be non-null or the getter calls throw.
     */
    public UsageRuleServiceSetProperties(UsageRuleServiceSetProperties usageRuleServiceSetProperties, UUID uuidUsageRule) {
        this.uuidUsageRule = uuidUsageRule;
        this.notificationIdReminder = usageRuleServiceSetProperties.getNotificationIdReminder();
        this.notificationIdLockedOut = usageRuleServiceSetProperties.getNotificationIdLockedOut();
        this.timeLastLocked = usageRuleServiceSetProperties.getTimeLastLocked();
        this.progress = usageRuleServiceSetProperties.getProgress();
    }

    /**
     * Progress, last lock time and both notification ids start at zero.
     */
    public UsageRuleServiceSetProperties(UUID uuidUsageRule) {
        this.uuidUsageRule = uuidUsageRule;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the UUID is compared, so two instances for the same rule are equal even when their
        // progress or notification ids differ. A null UUID throws here.
        return (obj == this) || ((obj instanceof UsageRuleServiceSetProperties) && (uuidUsageRule.equals(((UsageRuleServiceSetProperties) obj).getUsageRuleUUID())));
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
        // Must stay consistent with equals, which compares the UUID alone.
        return uuidUsageRule.hashCode();
    }

    public void setNotificationIdLockedOut(int notificationIdLockedOut) {
        this.notificationIdLockedOut = notificationIdLockedOut;
    }

    public void setNotificationIdReminder(int notificationIdReminder) {
        this.notificationIdReminder = notificationIdReminder;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTimeLastLocked(long timeLastLocked) {
        this.timeLastLocked = timeLastLocked;
    }
}
