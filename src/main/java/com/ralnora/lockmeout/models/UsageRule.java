/*
 * Models one usage rule tied to a lockout: its type, the thresholds that trigger locking, the lock
 * duration, and the daily or dated window in which it applies. The clock-time, date and repeat
 * fields are inputs that generateFreshStartAndEndTimes turns into the absolute timeStart and
 * timeEnd millis, using Utils checks for overnight rules and window ends that are passed this
 * rule. The clock-time and date setters can trigger that recalculation. setStartTime and
 * setEndTime work the other way, deriving hour and minute and, for non-repeating rules, day and
 * year from a millisecond value. Identity is the UUID alone.
 */
package com.ralnora.lockmeout.models;

import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class UsageRule {
    private static final String TAG = "LockMeOut." + UsageRule.class.getSimpleName();
    /**
     * Values stored in type; only one of the four threshold fields below applies, matching the
     * chosen type.
     */
    public static final int TYPE_DEVICE_UNLOCKS = 1;
    public static final int TYPE_SCREEN_ON_TOTAL = 2;
    public static final int TYPE_SCREEN_ON_APPS = 3;
    public static final int TYPE_APP_LAUNCHES = 4;
    private int type;
    private final UUID uuid;
    /**
     * UUID of the lockout this rule belongs to; the copy constructor replaces it so a copied rule
     * can be attached to another lockout.
     */
    private UUID lockoutUUID;
    private boolean enabled;
    private boolean repeat;
    private int durationToLockMin;
    /**
     * Minute values are plain ints with no range checks here; callers are responsible for sensible
     * values.
     */
    private int usageWindowMin;
    private int numberUnlocksToLock;
    private int timeScreenOnTotalMinToLock;
    private int timeScreenOnAppsMinToLock;
    private int numberAppLaunchesToLock;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    /**
     * Day-of-year values; 0 means unset, and getStartDay and getEndDay then derive a day from the
     * current date instead.
     */
    private int startDay;
    private int endDay;
    /**
     * Year values; 0 means unset, and the getters then return the current calendar year.
     */
    private int startYear;
    private int endYear;
    /**
     * Absolute window bounds in epoch milliseconds, stay 0 until generateFreshStartAndEndTimes,
     * setStartTime or setEndTime has run.
     */
    private long timeStart;
    private long timeEnd;
    /**
     * Deprecated fields are still carried over by the copy constructor, and their getters
     * substitute empty values for null so that copying cannot fail on them.
     */
    @Deprecated private long timeLastLocked;
    /**
     * Day numbers on which a repeating rule recurs; read only by generateFreshStartAndEndTimes
     * when repeat is true.
     */
    private List<Integer> daysOfWeekToRepeat;
    @Deprecated private int progress;
    private AppList appListToMonitorScreenOn;
    private AppList appListToMonitorLaunches;
    /**
     * Flags for the two app lists; each app-list setter resets its flag to false after storing the
     * new list.
     */
    private boolean updateAppListToMonitorScreenOn;
    private boolean updateAppListToMonitorLaunches;
    @Deprecated private int notificationIdReminder;
    @Deprecated private int notificationIdLockedOut;
    @Deprecated private List<AppListItem> listAppsToMonitorScreenOn;
    @Deprecated private List<AppListItem> listAppsToMonitorLaunches;
    @Deprecated private List<AppListItem> listAppsToMonitorScreenOnToChangeTo;
    @Deprecated private List<AppListItem> listAppsToMonitorLaunchesToChangeTo;
    @Deprecated private String nameListAppsToMonitorScreenOn;
    @Deprecated private String nameListAppsToMonitorLaunches;

    /**
     * A new rule is repeating, active every day of the week, and starts with default thresholds of
     * 10 unlocks, 120 total screen minutes, 30 app screen minutes and 10 app launches. enabled
     * stays false and all clock times stay 0 until set.
     */
    public UsageRule(int type, int durationToLockMin, int usageWindowMin, UUID lockoutUUID, UUID uuidUsageRule) {
        this.type = type;
        this.durationToLockMin = durationToLockMin;
        this.usageWindowMin = usageWindowMin;
        this.lockoutUUID = lockoutUUID;
        uuid = uuidUsageRule;
        repeat = true;
        daysOfWeekToRepeat = new ArrayList<>();
        daysOfWeekToRepeat.add(Calendar.MONDAY);
        daysOfWeekToRepeat.add(Calendar.TUESDAY);
        daysOfWeekToRepeat.add(Calendar.WEDNESDAY);
        daysOfWeekToRepeat.add(Calendar.THURSDAY);
        daysOfWeekToRepeat.add(Calendar.FRIDAY);
        daysOfWeekToRepeat.add(Calendar.SATURDAY);
        daysOfWeekToRepeat.add(Calendar.SUNDAY);
        numberUnlocksToLock = 10;
        timeScreenOnTotalMinToLock = 120;
        timeScreenOnAppsMinToLock = 30;
        numberAppLaunchesToLock = 10;
    }

    /**
     * Copies every setting from another rule but takes a new lockout UUID and rule UUID. The days
     * list and the deprecated lists are new ArrayLists, a null days list stays null, and the two
     * AppList fields end up as the same objects as in the source, because their getters return the
     * source's own fields (first creating empty ones there if null).
     */
    public UsageRule(UsageRule usageRuleICopy, UUID newLockoutUUID, UUID uuidUsageRule) {
        type = usageRuleICopy.getType();
        lockoutUUID = newLockoutUUID;
        uuid = uuidUsageRule;
        enabled = usageRuleICopy.isEnabled();
        repeat = usageRuleICopy.getRepeat();
        durationToLockMin = usageRuleICopy.getDurationToLockMin();
        usageWindowMin = usageRuleICopy.getUsageWindowMin();
        numberUnlocksToLock = usageRuleICopy.getNumberDeviceUnlocksAllowed();
        timeScreenOnTotalMinToLock = usageRuleICopy.getTimeScreenOnTotalAllowedMin();
        timeScreenOnAppsMinToLock = usageRuleICopy.getTimeScreenOnAppsAllowedMin();
        numberAppLaunchesToLock = usageRuleICopy.getNumberAppLaunchesAllowed();
        startHour = usageRuleICopy.getStartHour();
        startMinute = usageRuleICopy.getStartMinute();
        endHour = usageRuleICopy.getEndHour();
        endMinute = usageRuleICopy.getEndMinute();
        startDay = usageRuleICopy.getStartDay();
        endDay = usageRuleICopy.getEndDay();
        startYear = usageRuleICopy.getStartYear();
        endYear = usageRuleICopy.getEndYear();
        timeStart = usageRuleICopy.getStartTime();
        timeEnd = usageRuleICopy.getEndTime();
        timeLastLocked = usageRuleICopy.getTimeLastLocked();
        daysOfWeekToRepeat = (usageRuleICopy.getDaysOfWeekToRepeat() == null) ? null : new ArrayList<>(usageRuleICopy.getDaysOfWeekToRepeat());
        progress = usageRuleICopy.getProgress();
        appListToMonitorScreenOn = usageRuleICopy.getAppListToMonitorScreenOn();
        appListToMonitorLaunches = usageRuleICopy.getAppListToMonitorLaunches();
        updateAppListToMonitorScreenOn = usageRuleICopy.getUpdateAppListToMonitorScreenOn();
        updateAppListToMonitorLaunches = usageRuleICopy.getUpdateAppListToMonitorLaunches();
        notificationIdReminder = usageRuleICopy.getNotificationIdReminder();
        notificationIdLockedOut = usageRuleICopy.getNotificationIdLockedOut();
        listAppsToMonitorScreenOn = new ArrayList<>(usageRuleICopy.getListAppsToMonitorScreenOn());
        listAppsToMonitorLaunches = new ArrayList<>(usageRuleICopy.getListAppsToMonitorLaunches());
        listAppsToMonitorScreenOnToChangeTo = new ArrayList<>(usageRuleICopy.getListAppsToMonitorScreenOnToChangeTo());
        listAppsToMonitorLaunchesToChangeTo = new ArrayList<>(usageRuleICopy.getListAppsToMonitorLaunchesToChangeTo());
        nameListAppsToMonitorScreenOn = usageRuleICopy.getNameListAppsToMonitorScreenOn();
        nameListAppsToMonitorLaunches = usageRuleICopy.getNameListAppsToMonitorLaunches();
    }

    /**
     * Bare rule holding only its UUID: repeat is false, type is 0, daysOfWeekToRepeat is null and
     * all times are 0 until set.
     */
    public UsageRule(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        // Rules compare equal whenever their UUIDs match, whatever their other settings,
        // consistent with hashCode.
        return obj == this || (obj instanceof UsageRule && this.getUUID().equals(((UsageRule) obj).getUUID()));
    }

    //Reset the start and end times for the usage rule
    public void generateFreshStartAndEndTimes(boolean createForNextOccurrence) {
        // Rebuilds timeStart and timeEnd from the stored clock times. createForNextOccurrence
        // false keeps a window that is still running; true always moves to a later occurrence.
        // Both values are built on one Calendar, so the end date is derived from the start date.
        Utils.logDebug(TAG, "generateFreshStartAndEndTimes for " + uuid);
        Calendar calendar = new GregorianCalendar();

        // Computed once, because overnight status decides both which day the window started and
        // whether the end falls on the next day.
        boolean isOvernight = Utils.isOvernightRule(this);

        //Find start day
        if (repeat) {
            int rightNowDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // Calendar numbers Sunday as 1 and Monday as 2, while ISO numbers Monday as 1 and
            // Sunday as 7. For example, Sunday gives 1 - 1 = 0, which maps to 7, and Tuesday (3)
            // gives 2.
            int rightNowISODayOfWeek = (rightNowDayOfWeek - 1 == 0 ? 7 : rightNowDayOfWeek - 1); //need ISO int day of week
            boolean afterEndOfWindow = Utils.isAfterEndOfRuleWindow(isOvernight, this);
            int numberOfDaysToNextOccurrence;
            // The window that began yesterday is kept rather than skipped, so timeStart lies in
            // the past and the end lands on today.
            if (!createForNextOccurrence && daysOfWeekToRepeat.contains(rightNowISODayOfWeek) && Utils.isBeforeEndOfRule(isOvernight, this)) {
                //overnight rule enforced yesterday, still within time range
                Utils.logDebug(TAG, "Start day was yesterday");
                numberOfDaysToNextOccurrence = -1;
            } else if (!createForNextOccurrence && daysOfWeekToRepeat.contains(rightNowDayOfWeek) && !afterEndOfWindow) {
                numberOfDaysToNextOccurrence = 0;
            } else {
                // All other cases, including every call with createForNextOccurrence true, ask
                // Utils for a day offset, passing the previous timeStart as a reference point.
                numberOfDaysToNextOccurrence = Utils.getDaysUntilNextOccurrence(getDaysOfWeekToRepeat(), createForNextOccurrence, timeStart);
                Utils.logDebug(TAG, "numberOfDaysToNextOccurrence: " + numberOfDaysToNextOccurrence);
            }
            // GregorianCalendar is lenient by default, so an offset past the year end rolls over.
            // For example, day 365 + 1 in a 365-day year becomes January 1 of the next year.
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + numberOfDaysToNextOccurrence);
        } else {
            // Non-repeating rules use their fixed date; unset start day and year fall back to
            // today or a nearby day and the current year.
            calendar.set(Calendar.DAY_OF_YEAR, getStartDay());
            calendar.set(Calendar.YEAR, getStartYear());
        }

        //Set the hour and minute
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        // In lenient mode, setting an hour that a daylight-saving jump skips yields the following
        // hour. For example, startHour 2 on a spring-forward day reads back as 3, so the start
        // becomes 3:00 rather than 3 plus startMinute.
        if (calendar.get(Calendar.HOUR_OF_DAY) > startHour) {
            //There was a skip in time due to daylight savings
            //Set minute to 0 since the hour was moved forward
            Utils.logDebug(TAG, "Hour of day is greater than intended, clocks must be moving forward for DST, setting start minutes to 0 since the hour was skipped");
            calendar.set(Calendar.MINUTE, 0);
        } else {
            calendar.set(Calendar.MINUTE, startMinute);
        }
        //Reset seconds and millis for pretty times
        calendar.set(Calendar.SECOND, 0);
        // The end is built on this same calendar, so timeEnd also gets zero seconds and
        // milliseconds.
        calendar.set(Calendar.MILLISECOND, 0);

        //Set date and time
        timeStart = calendar.getTimeInMillis();

        //Add a day to the start day for overnight rules
        if (repeat && isOvernight) {
            // Overnight repeating windows end the day after they start, e.g. 22:00 start gives a
            // 06:00 end on the next day; same-day repeating windows keep the start date.
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
        } else if (!repeat) {
            // Non-repeating rules take their own end date, which defaults to the start day, or the
            // day after it for overnight rules.
            calendar.set(Calendar.DAY_OF_YEAR, getEndDay());
            calendar.set(Calendar.YEAR, getEndYear());
        }

        //Set the hour
        calendar.set(Calendar.HOUR_OF_DAY, endHour);
        // Same daylight-saving handling as for the start hour.
        if (calendar.get(Calendar.HOUR_OF_DAY) > endHour) {
            //There was a skip in time due to daylight savings
            //Set minute to 0 since the hour was moved forward
            Utils.logDebug(TAG, "Hour of day is greater than intended, clocks must be moving forward for DST, setting end minutes to 0 since the hour was skipped");
            calendar.set(Calendar.MINUTE, 0);
        } else {
            calendar.set(Calendar.MINUTE, endMinute);
        }

        //Set date and time
        timeEnd = calendar.getTimeInMillis();
    }

    /**
     * Creates and stores an empty unnamed list on first access, so callers never get null and
     * changes made to the returned object stay in the rule.
     */
    public AppList getAppListToMonitorLaunches() {
        if (appListToMonitorLaunches == null) {
            appListToMonitorLaunches = new AppList("", new ArrayList<>());
        }
        return appListToMonitorLaunches;
    }

    public AppList getAppListToMonitorScreenOn() {
        if (appListToMonitorScreenOn == null) {
            appListToMonitorScreenOn = new AppList("", new ArrayList<>());
        }
        return appListToMonitorScreenOn;
    }

    public List<Integer> getDaysOfWeekToRepeat() {
        return daysOfWeekToRepeat;
    }

    public int getDurationToLockMin() {
        return durationToLockMin;
    }

    /**
     * When no end day is set, it is the start day, plus one for overnight rules. The calendar
     * normalises the result, so day 365 + 1 in a 365-day year returns 1.
     */
    public int getEndDay() {
        if (endDay == 0) {
            Calendar calendar = new GregorianCalendar();
            int day = getStartDay();
            if (Utils.isOvernightRule(this)) {
                calendar.set(Calendar.DAY_OF_YEAR, day + 1);
            } else {
                calendar.set(Calendar.DAY_OF_YEAR, day);
            }
            day = calendar.get(Calendar.DAY_OF_YEAR);
            return day;
        } else {
            return endDay;
        }
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public long getEndTime() {
        return timeEnd;
    }

    public int getEndYear() {
        return (endYear == 0) ? new GregorianCalendar().get(Calendar.YEAR) : endYear;
    }

    @Deprecated
    public List<AppListItem> getListAppsToMonitorLaunches() {
        // The deprecated getters return a new empty list or empty string for null, which lets the
        // copy constructor wrap them in ArrayList without null checks.
        return (listAppsToMonitorLaunches == null) ? new ArrayList<AppListItem>() : listAppsToMonitorLaunches;
    }

    @Deprecated
    public List<AppListItem> getListAppsToMonitorLaunchesToChangeTo() {
        return (listAppsToMonitorLaunchesToChangeTo == null) ? new ArrayList<AppListItem>() : listAppsToMonitorLaunchesToChangeTo;
    }

    @Deprecated
    public List<AppListItem> getListAppsToMonitorScreenOn() {
        return (listAppsToMonitorScreenOn == null) ? new ArrayList<AppListItem>() : listAppsToMonitorScreenOn;
    }

    @Deprecated
    public List<AppListItem> getListAppsToMonitorScreenOnToChangeTo() {
        return (listAppsToMonitorScreenOnToChangeTo == null) ? new ArrayList<AppListItem>() : listAppsToMonitorScreenOnToChangeTo;
    }

    public UUID getLockoutUUID() {
        return lockoutUUID;
    }

    @Deprecated
    public String getNameListAppsToMonitorLaunches() {
        return (nameListAppsToMonitorLaunches == null) ? "" : nameListAppsToMonitorLaunches;
    }

    @Deprecated
    public String getNameListAppsToMonitorScreenOn() {
        return (nameListAppsToMonitorScreenOn == null) ? "" : nameListAppsToMonitorScreenOn;
    }

    @Deprecated
    public int getNotificationIdLockedOut() {
        return notificationIdLockedOut;
    }

    @Deprecated
    public int getNotificationIdReminder() {
        return notificationIdReminder;
    }

    public int getNumberAppLaunchesAllowed() {
        return numberAppLaunchesToLock;
    }

    public int getNumberDeviceUnlocksAllowed() {
        return numberUnlocksToLock;
    }

    @Deprecated
    public int getProgress() {
        return progress;
    }

    public boolean getRepeat() {
        return repeat;
    }

    /**
     * Returns the stored day, or when it is 0 a day-of-year derived from today. Shifting across
     * the year boundary normalises, e.g. January 1 minus one gives 365 or 366 of the previous
     * year, while getStartYear still returns the current year.
     */
    public int getStartDay() {
        if (startDay == 0) { //no start date set
            Calendar calendar = new GregorianCalendar(); //current time
            boolean isOvernight = Utils.isOvernightRule(this);
            if (Utils.isBeforeEndOfRule(isOvernight, this)) { //overnight rule enforced yesterday but still within time range
                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 1);
            } else if (Utils.isAfterEndOfRuleWindow(isOvernight, this)) { //today's window is over, next start is tomorrow
                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
            }

            return calendar.get(Calendar.DAY_OF_YEAR);
        } else {
            return startDay;
        }
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public long getStartTime() {
        return timeStart;
    }

    public int getStartYear() {
        return (startYear == 0) ? new GregorianCalendar().get(Calendar.YEAR) : startYear;
    }

    @Deprecated
    public long getTimeLastLocked() {
        return timeLastLocked;
    }

    public int getTimeScreenOnAppsAllowedMin() {
        return timeScreenOnAppsMinToLock;
    }

    public int getTimeScreenOnTotalAllowedMin() {
        return timeScreenOnTotalMinToLock;
    }

    public int getType() {
        return type;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean getUpdateAppListToMonitorLaunches() {
        return updateAppListToMonitorLaunches;
    }

    public boolean getUpdateAppListToMonitorScreenOn() {
        return updateAppListToMonitorScreenOn;
    }

    /**
     * Window length in milliseconds from the stored bounds, e.g. 22:00 to 06:00 the next day gives
     * 28,800,000 when no clock change falls in between.
     */
    public long getUsageEnforcementDurationMs() {
        return getEndTime() - getStartTime();
    }

    public int getUsageWindowMin() {
        return usageWindowMin;
    }

    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAppListToMonitorLaunches(AppList appList) {
        // Stores a copy made with the AppList copy constructor, or an empty unnamed list for null,
        // and clears the matching update flag.
        appListToMonitorLaunches = (appList == null) ? new AppList("", new ArrayList<>()) : new AppList(appList);
        setUpdateAppListToMonitorLaunches(false);
    }

    public void setAppListToMonitorScreenOn(AppList appList) {
        appListToMonitorScreenOn = (appList == null) ? new AppList("", new ArrayList<>()) : new AppList(appList);
        setUpdateAppListToMonitorScreenOn(false);
    }

    public void setDaysOfWeekToRepeat(List<Integer> daysOfWeekToRepeat) {
        // Stores its own copy, so later changes to the caller's list do not affect the rule; a
        // null argument throws NullPointerException.
        this.daysOfWeekToRepeat = new ArrayList<>(daysOfWeekToRepeat);
    }

    public void setDurationToLockMin(int durationMin) {
        durationToLockMin = durationMin;
    }

    public void setEnabled(boolean yesOrNo) {
        enabled = yesOrNo;
    }

    /**
     * With updateTimes true, both timeStart and timeEnd are recomputed for the current or running
     * occurrence, not only the end.
     */
    public void setEndClockTime(int endHour, int endMinute, boolean updateTimes) {
        this.endHour = endHour;
        this.endMinute = endMinute;
        if (updateTimes) {
            generateFreshStartAndEndTimes(false);
        }
    }

    public void setEndDate(int endDay, int endYear, boolean updateTimes) {
        this.endDay = endDay;
        this.endYear = endYear;
        if (updateTimes) {
            generateFreshStartAndEndTimes(false);
        }
    }

    /**
     * Sets timeEnd directly and derives endHour and endMinute from it. For example, 21:45:30.250
     * with zeroSeconds gives a timeEnd at 21:45:00.000, endHour 21 and endMinute 45. timeStart is
     * left unchanged.
     */
    public void setEndTime(long time, boolean zeroSeconds) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);

        if (zeroSeconds) {
            //Reset seconds and millis for pretty times
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            timeEnd = calendar.getTimeInMillis();
        } else {
            timeEnd = time;
        }

        //Set the time
        endHour = calendar.get(Calendar.HOUR_OF_DAY);
        endMinute = calendar.get(Calendar.MINUTE);
        // Only non-repeating rules keep a fixed end date; repeating rules take their dates from
        // the days list instead.
        if (!repeat) {
            endDay = calendar.get(Calendar.DAY_OF_YEAR);
            endYear = calendar.get(Calendar.YEAR);
        }
    }

    @Deprecated
    public void setNotificationIdLockedOut(int id) {
        notificationIdLockedOut = id;
    }

    @Deprecated
    public void setNotificationIdReminder(int id) {
        notificationIdReminder = id;
    }

    public void setNumberAppLaunchesAllowed(int numAppLaunches) {
        this.numberAppLaunchesToLock = numAppLaunches;
    }

    public void setNumberDeviceUnlocksAllowed(int numUnlocks) {
        this.numberUnlocksToLock = numUnlocks;
    }

    @Deprecated
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setStartClockTime(int startHour, int startMinute, boolean updateTimes) {
        this.startHour = startHour;
        this.startMinute = startMinute;
        if (updateTimes) {
            generateFreshStartAndEndTimes(false);
        }
    }

    public void setStartDate(int startDay, int startYear, boolean updateTimes) {
        this.startDay = startDay;
        this.startYear = startYear;
        if (updateTimes) {
            generateFreshStartAndEndTimes(false);
        }
    }

    /**
     * Mirror of setEndTime for the start: timeStart is set, hour and minute are derived, and day
     * and year are stored only when repeat is false, so repeat should be set before calling.
     */
    public void setStartTime(long time, boolean zeroSeconds) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);

        if (zeroSeconds) {
            //Reset seconds and millis for pretty times
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            timeStart = calendar.getTimeInMillis();
        } else {
            timeStart = time;
        }

        //Set the time
        startHour = calendar.get(Calendar.HOUR_OF_DAY);
        startMinute = calendar.get(Calendar.MINUTE);
        if (!repeat) {
            startDay = calendar.get(Calendar.DAY_OF_YEAR);
            startYear = calendar.get(Calendar.YEAR);
        }
    }

    @Deprecated
    public void setTimeLastLocked(long timeLastLocked) {
        this.timeLastLocked = timeLastLocked;
    }

    public void setTimeScreenOnAppsAllowedMin(int timeScreenOnAppsMinToLock) {
        this.timeScreenOnAppsMinToLock = timeScreenOnAppsMinToLock;
    }

    public void setTimeScreenOnTotalAllowedMin(int timeScreenOnTotalMinToLock) {
        this.timeScreenOnTotalMinToLock = timeScreenOnTotalMinToLock;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdateAppListToMonitorLaunches(boolean updateAppListToMonitorLaunches) {
        this.updateAppListToMonitorLaunches = updateAppListToMonitorLaunches;
    }

    public void setUpdateAppListToMonitorScreenOn(boolean updateAppListToMonitorScreenOn) {
        this.updateAppListToMonitorScreenOn = updateAppListToMonitorScreenOn;
    }

    public void setUsageWindowMin(int usageWindowMin) {
        this.usageWindowMin = usageWindowMin;
    }
}
