/*
 * Holds one screen-on interval as a start timestamp and a duration. Equality and hash code use
 * only the timestamp, so two intervals starting at the same moment count as duplicates in sets and
 * maps.
 */
package com.ralnora.lockmeout.models;

public class ScreenOnDuration {

    private long timestamp;
    private long timeDuration;

    public ScreenOnDuration(long timestamp, long timeDuration) {
        this.timestamp = timestamp;
        this.timeDuration = timeDuration;
    }

    public boolean equals(Object o) {
        return o == this
                || (o instanceof ScreenOnDuration && timestamp == ((ScreenOnDuration) o).getTimestamp());
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTimeDuration() {
        return timeDuration;
    }

    public int hashCode() {
        return String.valueOf(timestamp).hashCode();
    }
}
