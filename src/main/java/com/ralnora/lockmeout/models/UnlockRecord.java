package com.ralnora.lockmeout.models;

import java.util.UUID;

/**
 * The time of one device unlock. The usage rule it counted for is null for records migrated
 * from the old list of unlock times.
 */
public class UnlockRecord {
    private long timestamp;
    private UUID usageRuleUUID;

    public UnlockRecord(long timestamp, UUID usageRuleUUID) {
        this.timestamp = timestamp;
        this.usageRuleUUID = usageRuleUUID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public UUID getUsageRuleUUID() {
        return usageRuleUUID;
    }
}
