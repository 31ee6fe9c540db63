/*
 * Holds the settings of one lockout rule and turns its clock settings into concrete
 * epoch-millisecond start and end times. Most fields are read through getters that substitute a
 * default for 0 or null, so an unset value and a stored 0 behave the same.
 * generateFreshStartAndEndTimes reads the hour and minute fields, the repeat flag, the repeat days
 * and the start and end day-of-year fields, and writes startTime and endTime. The break methods
 * then walk forward from those two values against System.currentTimeMillis() to decide whether a
 * break is running and when the next one starts or ends. Identity rests only on the UUID, which
 * every constructor except the UUID one draws fresh.
 */
package com.ralnora.lockmeout.models;

import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class Lockout {

    private final static String TAG = "LockMeOut.Lockout";

    /**
     * Identity of the lockout: equals and hashCode compare only this value. The copy constructor
     * gives the copy a new one, so a copy never equals its source.
     */
    private final UUID uuid;

    //--ints--
    @Deprecated
    public static final int TYPE_ONE_TIME_DURATION = 1;
    @Deprecated
    public static final int TYPE_ONE_TIME_SCHEDULED = 2;
    @Deprecated
    public static final int TYPE_REPEATING_MONDAY = 3;
    @Deprecated
    public static final int TYPE_REPEATING_TUESDAY = 4;
    @Deprecated
    public static final int TYPE_REPEATING_WEDNESDAY = 5;
    @Deprecated
    public static final int TYPE_REPEATING_THURSDAY = 6;
    @Deprecated
    public static final int TYPE_REPEATING_FRIDAY = 7;
    @Deprecated
    public static final int TYPE_REPEATING_SATURDAY = 8;
    @Deprecated
    public static final int TYPE_REPEATING_SUNDAY = 9;

    /**
     * The current type values reuse 3 and 4, the same numbers as TYPE_REPEATING_MONDAY and
     * TYPE_REPEATING_TUESDAY. A stored 3 or 4 is therefore always read as usage based or
     * scheduled, and isRepeatingOld returns true under either reading.
     */
    public static final int TYPE_USAGE_BASED = 3;
    public static final int TYPE_SCHEDULED = 4;
    /**
     * For a usage-based type, every constructor except the UUID one creates usageRuleUUID.
     * generateFreshStartAndEndTimes also returns early for that type, leaving the times untouched.
     */
    private int type;


    public static final int LOCKOUT_MODE_ALLOW_APPS = 1;
    public static final int LOCKOUT_MODE_ALLOW_LOCK_SCREEN = 2;
    @Deprecated
    public static final int LOCKOUT_MODE_TOTAL = 3;
    public static final int LOCKOUT_MODE_BLOCK_APPS = 4;
    /**
     * Read back through getAppLockoutMode with no default substitution, so the 0 left by the UUID
     * constructor stays 0.
     */
    private int lockoutMode;

    public static final int LOCATION_MODE_BLOCK = 1;
    public static final int LOCATION_MODE_ALLOW = 2;
    /**
     * 0 means unset and is reported by getLocationMode as LOCATION_MODE_BLOCK. Both lists are
     * kept, but only the list matching the mode counts in isBlockingLocations and
     * isAllowingLocations.
     */
    private int locationMode;
    private LockoutLocationList locationListToBlock;
    private LockoutLocationList locationListToAllow;

    public static final int WEBSITE_LOCKOUT_MODE_BLOCK = 1;
    public static final int WEBSITE_LOCKOUT_MODE_ALLOW = 2;
    /**
     * 0 means unset and is reported by getWebsiteLockoutMode as WEBSITE_LOCKOUT_MODE_BLOCK.
     */
    private int websiteLockoutMode;
    private WebsiteList blockedWebsiteList;
    private WebsiteList allowedWebsiteList;


    private String nameLockout;
    /**
     * Both app lists are created lazily by their getters, which store the empty list they make.
     * The setters store a new AppList built from the argument instead.
     */
    private AppList appListToBlock;
    private AppList appListToAllow;

    //for repeating lockouts
    private List<Integer> daysOfWeekToRepeat;

    private boolean enabled;
    /**
     * Set true by every constructor except the UUID one. When true, the start day comes from
     * daysOfWeekToRepeat and the end falls on the start day or the next. When false,
     * startDay/startYear and endDay/endYear fix both dates, and only then do setStartTime and
     * setEndTime record a day and year.
     */
    private boolean repeat;

    private boolean hideNotifications;
    private boolean hasBreaks;

    /**
     * Epoch milliseconds of the current or next occurrence, written by
     * generateFreshStartAndEndTimes or the time setters; all break arithmetic measures from these
     * two values.
     */
    private long startTime;
    private long endTime;

    //==Breaks==
    public static final int BREAK_MODE_MANUAL = 1;
    public static final int BREAK_MODE_AUTO = 2;
    public static final int BREAK_MODE_AUTO_CLOCK = 3;
    /**
     * 0 means unset and is reported by getBreakMode as BREAK_MODE_MANUAL.
     */
    private int breakMode;
    /**
     * Epoch milliseconds at which the running manual break ends; any value not in the future means
     * no manual break is running.
     */
    private long timeManualBreakEnd;
    /**
     * Each break mode keeps its own duration and interval in minutes. A stored 0 is read as the
     * default of a 5-minute break every 60 minutes, so storing 0 restores the default.
     */
    private int breakDurationMin;
    private int breakIntervalMin;
    private int breakDurationAutoClockMin;
    private int breakIntervalAutoClockMin;
    private int breakDurationManualMin;
    private int breakIntervalManualMin;

    /**
     * Local wall-clock values applied as HOUR_OF_DAY and MINUTE to whichever day
     * generateFreshStartAndEndTimes chooses.
     */
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    //for one-time lockouts
    private int startDay;
    /**
     * Day-of-year and year values; 0 means unset, and the getters then derive a day from the
     * current date and use the current year.
     */
    private int startYear;
    private int endDay;
    private int endYear;

    /**
     * 0 means unset and is reported by getQuickSetDurationMin as 30.
     */
    private int quickSetDurationMin;

    private boolean turnOnDND;
    private boolean silentRinger;

    private boolean locationSpecific;

    private boolean stopBackgroundPlayback;

    private boolean blockDNSSettings;

    /**
     * Each list setter resets its matching flag to false after storing the list; the copy
     * constructor carries the flags over unchanged.
     */
    private boolean updateAppListToBlock;
    private boolean updateAppListToAllow;
    private boolean updateWebsiteListToBlock;
    private boolean updateWebsiteListToAllow;
    private boolean updateLocationListToBlock;
    private boolean updateLocationListToAllow;

    /**
     * True from every constructor except the UUID one, which leaves it false and the SKU null.
     */
    private boolean allowPaidExit;
    private String paidExitSku;

    /**
     * Created only for TYPE_USAGE_BASED, and created anew in a copy, so no two usage-based
     * lockouts built here share one; it stays null for other types and for the UUID constructor.
     */
    private UUID usageRuleUUID;



    /**
     * The deprecated fields are still carried by the copy constructor and returned by their
     * getters, which substitute empty values for null.
     */
    @Deprecated
    private String nameBlockedAppsList;
    @Deprecated
    private String nameAllowedAppsList;
    @Deprecated
    private List<AppListItem> listBlockedApps;
    @Deprecated
    private List<AppListItem> listAllowedApps;
    @Deprecated
    private List<AppListItem> listBlockedAppsToChangeTo;
    @Deprecated
    private List<AppListItem> listAllowedAppsToChangeTo;

    @Deprecated
    private WebsiteList blockedWebsiteListToChangeTo;
    @Deprecated
    boolean optionsExpanded;
    @Deprecated
    boolean modeExpanded;
    @Deprecated
    private boolean blockWebsites;
    @Deprecated
    private boolean hasAllowedLocations;
    @Deprecated
    private List<LockoutLocation> listLockoutLocations;
    @Deprecated
    private List<LockoutLocation> listAllowedLocations;


    /**
     * Minimal setup: repeating, with paid exit allowed under the default SKU. No times are
     * generated, so startTime and endTime stay 0 until they are set or generated.
     */
    public Lockout(int type, int lockoutMode) {
        this.uuid = UUID.randomUUID();
        if (type == Lockout.TYPE_USAGE_BASED) {
            usageRuleUUID = UUID.randomUUID();
        }
        this.type = type;
        // repeat starts true, so generateFreshStartAndEndTimes takes the repeat-day path until
        // setRepeat(false) is called.
        this.repeat = true;
        this.lockoutMode = lockoutMode;
        this.allowPaidExit = true;

        paidExitSku = "buy_paid_exit_4";
    }

    /**
     * Copies each non-null app list into a fresh AppList, so later changes to the caller's lists
     * do not reach this lockout. A null list leaves the field for its getter to fill lazily.
     */
    public Lockout(int type, int lockoutMode, List<AppListItem> allowedAppList, List<AppListItem> blockedAppList, boolean enabled, int startHour, int startMinute, int endHour, int endMinute, boolean turnOnDND, boolean silentRinger) {
        this.uuid = UUID.randomUUID();
        if (type == Lockout.TYPE_USAGE_BASED) {
            this.usageRuleUUID = UUID.randomUUID();
        }
        this.type = type;
        this.repeat = true;
        this.lockoutMode = lockoutMode;
        if (allowedAppList != null) {
            this.appListToAllow = new AppList("", new ArrayList<>(allowedAppList));
        }
        if (blockedAppList != null) {
            this.appListToBlock = new AppList("", new ArrayList<>(blockedAppList));
        }
        // Scheduled lockouts start out repeating on all seven days, using Calendar DAY_OF_WEEK
        // constants (SUNDAY = 1 through SATURDAY = 7), the numbering generateFreshStartAndEndTimes
        // tests against.
        if (type == Lockout.TYPE_SCHEDULED) {
            this.daysOfWeekToRepeat = new ArrayList<>();
            this.daysOfWeekToRepeat.add(Calendar.MONDAY);
            this.daysOfWeekToRepeat.add(Calendar.TUESDAY);
            this.daysOfWeekToRepeat.add(Calendar.WEDNESDAY);
            this.daysOfWeekToRepeat.add(Calendar.THURSDAY);
            this.daysOfWeekToRepeat.add(Calendar.FRIDAY);
            this.daysOfWeekToRepeat.add(Calendar.SATURDAY);
            this.daysOfWeekToRepeat.add(Calendar.SUNDAY);
        }
        this.enabled = enabled;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
        this.turnOnDND = turnOnDND;
        this.silentRinger = silentRinger;
        modeExpanded = true;
        optionsExpanded = true;
        this.allowPaidExit = true;

        paidExitSku = "buy_paid_exit_4";
        // Called last because it reads the hours, minutes, repeat flag and days assigned above.
        // For TYPE_USAGE_BASED it logs a warning and both times stay 0.
        generateFreshStartAndEndTimes(false);
    }

    /**
     * Same as the full constructor but without clock values, enabled flag or repeat days, and it
     * does not generate times.
     */
    public Lockout(int type, int lockoutMode, List<AppListItem> allowedAppList, List<AppListItem> blockedAppList, boolean turnOnDND, boolean silentRinger) {
        this.uuid = UUID.randomUUID();
        if (type == Lockout.TYPE_USAGE_BASED) {
            this.usageRuleUUID = UUID.randomUUID();
        }
        this.type = type;
        this.repeat = true;
        this.lockoutMode = lockoutMode;
        if (allowedAppList != null) {
            this.appListToAllow = new AppList("", new ArrayList<>(allowedAppList));
        }
        if (blockedAppList != null) {
            this.appListToBlock = new AppList("", new ArrayList<>(blockedAppList));
        }
        this.turnOnDND = turnOnDND;
        this.silentRinger = silentRinger;
        this.allowPaidExit = true;

        paidExitSku = "buy_paid_exit_4";
    }

    //copy
    public Lockout(Lockout oldLockout) {
        // A copy is a distinct lockout under equals because it gets a new UUID and, if usage
        // based, a new usageRuleUUID.
        this.uuid = UUID.randomUUID();

        this.type = oldLockout.getType();
        if (type == Lockout.TYPE_USAGE_BASED) {
            this.usageRuleUUID = UUID.randomUUID();
        }
        lockoutMode = oldLockout.getAppLockoutMode();
        startHour = oldLockout.getStartHour();
        startMinute = oldLockout.getStartMinute();
        endHour = oldLockout.getEndHour();
        endMinute = oldLockout.getEndMinute();
        startDay = oldLockout.getStartDay();
        endDay = oldLockout.getEndDay();
        startYear = oldLockout.getStartYear();
        endYear = oldLockout.getEndYear();
        quickSetDurationMin = oldLockout.getQuickSetDurationMin();
        startTime = oldLockout.getStartTime();
        endTime = oldLockout.getEndTime();

        // The getters return the source's own objects, creating empty ones in the source when they
        // were null. The copy therefore shares these app lists, a set repeat-day list, and the
        // website and location lists with its source, so a change made through either lockout's
        // list shows in both. The list setters, by contrast, store new objects.
        appListToBlock = oldLockout.getAppListToBlock();
        appListToAllow = oldLockout.getAppListToAllow();
        nameLockout = oldLockout.getNameLockout();

        //Lists
        daysOfWeekToRepeat = oldLockout.getDaysOfWeekToRepeat();

        enabled = oldLockout.isEnabled();
        repeat = oldLockout.getRepeat();
        hideNotifications = oldLockout.getHideNotifications();
        hasBreaks = oldLockout.hasBreaks();
        // Break values come through getters that turn 0 into the defaults, so a source that never
        // set them yields a copy holding 5 and 60 explicitly.
        breakDurationMin = oldLockout.getAutoBreakDurationMin();
        breakIntervalMin = oldLockout.getAutoBreakIntervalMin();
        breakDurationAutoClockMin = oldLockout.getAutoClockBreakDurationMin();
        breakIntervalAutoClockMin = oldLockout.getAutoClockBreakIntervalMin();
        breakDurationManualMin = oldLockout.getManualBreakDurationMin();
        breakIntervalManualMin = oldLockout.getManualBreakIntervalMin();
        turnOnDND = oldLockout.getTurnOnDND();
        silentRinger = oldLockout.getSilentRinger();
        // isLocationSpecific() is derived, not the raw field. A source with the flag set but an
        // empty list for its current mode yields a copy with the flag false.
        locationSpecific = oldLockout.isLocationSpecific();
        stopBackgroundPlayback = oldLockout.getStopBackgroundPlayback();
        blockDNSSettings = oldLockout.getBlockDNSSettings();
        websiteLockoutMode = oldLockout.getWebsiteLockoutMode();
        blockedWebsiteList = oldLockout.getWebsiteListToBlock();
        allowedWebsiteList = oldLockout.getWebsiteListToAllow();

        updateAppListToBlock = oldLockout.getUpdateAppListToBlock();
        updateAppListToAllow = oldLockout.getUpdateAppListToAllow();
        updateWebsiteListToBlock = oldLockout.getUpdateWebsiteListToBlock();
        updateWebsiteListToAllow = oldLockout.getUpdateWebsiteListToAllow();
        updateLocationListToBlock = oldLockout.getUpdateLocationListToBlock();
        updateLocationListToAllow = oldLockout.getUpdateLocationListToAllow();

        allowPaidExit = oldLockout.getAllowPaidExit();
        paidExitSku = oldLockout.getPaidExitSku();
        locationListToBlock = oldLockout.getLocationListToBlock();
        locationListToAllow = oldLockout.getLocationListToAllow();
        locationMode = oldLockout.getLocationMode();

        breakMode = oldLockout.getBreakMode();
        timeManualBreakEnd = oldLockout.getTimeManualBreakEnd();

        //deprecated
        //booleans
        modeExpanded = oldLockout.getModeExpanded();
        optionsExpanded = oldLockout.getOptionsExpanded();
        blockWebsites = oldLockout.getBlockWebsites();

        // Unlike the lists above, these deprecated app lists are copied into new ArrayLists, so
        // they are not shared with the source.
        listAllowedApps = new ArrayList<>(oldLockout.getListAllowedApps());
        listBlockedApps = new ArrayList<>(oldLockout.getListBlockedApps());
        listAllowedAppsToChangeTo = new ArrayList<>(oldLockout.getListAllowedAppsToChangeTo());
        listBlockedAppsToChangeTo = new ArrayList<>(oldLockout.getListBlockedAppsToChangeTo());
        nameAllowedAppsList = oldLockout.getNameAllowedAppsList();
        nameBlockedAppsList = oldLockout.getNameBlockedAppsList();
        blockedWebsiteListToChangeTo = oldLockout.getWebsiteListToBlockToChangeTo();
        listLockoutLocations = oldLockout.getListBlockedLocations();
        listAllowedLocations = oldLockout.getListAllowedLocations();
        // Takes isAllowingLocations(), which needs the locationSpecific flag, LOCATION_MODE_ALLOW
        // and a non-empty allow list, not the source's raw flag.
        hasAllowedLocations = oldLockout.isAllowingLocations();
    }

    /**
     * Leaves every other field at its Java default: repeat, enabled and allowPaidExit are false,
     * paidExitSku is null, and the times are 0. Because equals compares only UUIDs, this lockout
     * equals any other lockout with the same UUID.
     */
    public Lockout(UUID lockoutUuid) {
        this.uuid = lockoutUuid;
    }

    /**
     * Computes startTime and endTime for the current or next occurrence. Repeating lockouts take
     * yesterday when yesterday is a repeat day and Utils.isBeforeEndOfLockout reports true. They
     * take today when today is a repeat day and the window has not ended. Otherwise they take the
     * offset from Utils.getDaysUntilNextOccurrence. One-time lockouts use the start and end day
     * and year getters. Passing true for regenerateTimes skips the yesterday and today cases and
     * always asks for the next occurrence.
     */
    public void generateFreshStartAndEndTimes(boolean regenerateTimes) {
        Utils.logDebug(TAG, "generateFreshStartAndEndTimes for lockout \"" + getNameLockout() + "\", uuid: " + uuid);

        // Usage-based lockouts return here, leaving startTime and endTime unchanged.
        if (getType() == Lockout.TYPE_USAGE_BASED) {
            Utils.logWarning(TAG, "Shouldn't call generateFreshStartAndEndTimes for duration based lockouts, returning!");
            return;
        }

        // The calendar starts at the current local date and time. Each later set changes only the
        // named field, so the date chosen below survives while hour, minute, second and
        // millisecond are replaced.
        Calendar newCal = new GregorianCalendar();

        boolean overnightLockout = Utils.isOvernightLockout(this);

        //get proper start day
        if (this.repeat) {
            // Converts today's DAY_OF_WEEK into yesterday's. Monday (2) becomes 1, which is
            // Calendar.SUNDAY, and Sunday (1) becomes 0 and wraps to 7, Calendar.SATURDAY.
            int dayOfWeek = newCal.get(Calendar.DAY_OF_WEEK);
            dayOfWeek = dayOfWeek - 1;
            if (dayOfWeek == 0) {
                dayOfWeek = 7;
            }

            //check to see if we start the lockout immediately
            boolean isProperTime = !regenerateTimes && getDaysOfWeekToRepeat().contains(
                    newCal.get(Calendar.DAY_OF_WEEK))
                    && !Utils.isAfterEndOfLockoutWindow(overnightLockout, this);

            //if not, generate a new start date in the future
            int numberOfDaysToNextOccurrence;
            // Tested before isProperTime so that a run still in progress from yesterday's
            // occurrence is anchored to yesterday's start rather than today's. The offset -1 moves
            // back a day, and the lenient calendar turns day 0 of January into December 31 of the
            // previous year.
            if (!regenerateTimes && getDaysOfWeekToRepeat().contains(dayOfWeek)
                    && Utils.isBeforeEndOfLockout(overnightLockout, this)) {
                // start of the current lockout was yesterday
                Utils.logDebug(TAG, "Start day was yesterday");
                numberOfDaysToNextOccurrence = -1;
            } else if (isProperTime) {
                numberOfDaysToNextOccurrence = 0;
            } else {
                numberOfDaysToNextOccurrence = Utils.getDaysUntilNextOccurrence(
                        daysOfWeekToRepeat, regenerateTimes, startTime);
                Utils.logDebug(TAG, "numberOfDaysToNextOccurrence: " + numberOfDaysToNextOccurrence);
            }

            // Adding days to DAY_OF_YEAR relies on the lenient calendar to roll across year ends:
            // day 364 plus 3 in a 365-day year becomes day 2 of the next year.
            int dayOfYear = newCal.get(Calendar.DAY_OF_YEAR);
            newCal.set(Calendar.DAY_OF_YEAR, dayOfYear + numberOfDaysToNextOccurrence);
        } else {
            // One-time lockouts use the stored start day and year, or the getters' derived values
            // when those are 0.
            newCal.set(Calendar.DAY_OF_YEAR, getStartDay());
            newCal.set(Calendar.YEAR, getStartYear());
        }

        // When startHour falls in the hour skipped by a daylight-saving change, the lenient
        // calendar moves forward, so reading HOUR_OF_DAY back gives a larger value. With startHour
        // 2 on such a day it reads 3, and the minute is forced to 0, so the start becomes 3:00.
        newCal.set(Calendar.HOUR_OF_DAY, startHour);
        // Detect DST, skip the missing hour and continue
        if (newCal.get(Calendar.HOUR_OF_DAY) > startHour) {
            Utils.logDebug(TAG, "Hour of day is greater than intended, clocks must be moving forward" +
                    " for DST, setting start minutes to 0 since the hour was skipped");
            newCal.set(Calendar.MINUTE, 0);
        } else {
            newCal.set(Calendar.MINUTE, startMinute);
        }
        // Zeroing seconds and milliseconds puts startTime on a whole minute. These fields stay
        // zero for the end time computed on this same calendar.
        newCal.set(Calendar.SECOND, 0);
        newCal.set(Calendar.MILLISECOND, 0);
        startTime = newCal.getTimeInMillis();

        //get the proper end day
        if (this.repeat) {
            // The calendar still holds the start date here. A repeating lockout ends on that day,
            // or on the next day when Utils.isOvernightLockout reported true for this lockout.
            if (overnightLockout) {
                //the lockout ends the following day
                newCal.set(Calendar.DAY_OF_YEAR, newCal.get(Calendar.DAY_OF_YEAR) + 1);
            }
        } else {
            // One-time lockouts take the end date from getEndDay/getEndYear, which derive a day
            // from the start day when endDay is 0.
            newCal.set(Calendar.DAY_OF_YEAR, getEndDay());
            newCal.set(Calendar.YEAR, getEndYear());
        }

        // Applies the same daylight-saving check as the start time, this time to endHour.
        newCal.set(Calendar.HOUR_OF_DAY, endHour);
        // Detect DST, skip the missing hour and continue
        if (newCal.get(Calendar.HOUR_OF_DAY) > endHour) {
            Utils.logDebug(TAG, "Hour of day is greater than intended, clocks must be moving forward" +
                    " for DST, setting end minutes to 0 since the hour was skipped");
            newCal.set(Calendar.MINUTE, 0);
        } else {
            newCal.set(Calendar.MINUTE, endMinute);
        }
        endTime = newCal.getTimeInMillis();

        Utils.logDebug(TAG, "new startTime: " + startTime);
        Utils.logDebug(TAG, "new endTime: " + endTime);
    }

    public boolean getAllowPaidExit() {
        return allowPaidExit;
    }

    /**
     * Creates and stores an empty list on first call, so callers always get a non-null AppList
     * that is the lockout's own; changes they make to it change this lockout.
     */
    public AppList getAppListToAllow() {
        if (appListToAllow == null) {
            appListToAllow = new AppList("", new ArrayList<AppListItem>());
        }

        return appListToAllow;
    }

    public AppList getAppListToBlock() {
        if (appListToBlock == null) {
            appListToBlock = new AppList("", new ArrayList<AppListItem>());
        }

        return appListToBlock;
    }

    public int getAppLockoutMode() {
        return lockoutMode;
    }

    /**
     * Returns the stored minutes, or 5 when the value is 0; the interval getter below does the
     * same with 60.
     */
    public int getAutoBreakDurationMin() {
        if (breakDurationMin != 0) {
            return breakDurationMin;
        } else {
            return 5;
        }
    }

    public int getAutoBreakIntervalMin() {
        if (breakIntervalMin != 0) {
            return breakIntervalMin;
        } else {
            return 60;
        }
    }

    public int getAutoClockBreakDurationMin() {
        if (breakDurationAutoClockMin != 0) {
            return breakDurationAutoClockMin;
        } else {
            return 5;
        }
    }

    public int getAutoClockBreakIntervalMin() {
        if (breakIntervalAutoClockMin != 0) {
            return breakIntervalAutoClockMin;
        } else {
            return 60;
        }
    }

    public boolean getBlockDNSSettings() {
        return blockDNSSettings;
    }

    @Deprecated
    public boolean getBlockWebsites() {
        return blockWebsites;
    }

    /**
     * 0, the value left by the UUID constructor and never setting a mode, is reported as
     * BREAK_MODE_MANUAL.
     */
    public int getBreakMode() {
        if (breakMode != 0) {
            return breakMode;
        } else {
            return Lockout.BREAK_MODE_MANUAL;
        }
    }

    /**
     * Unlike the lazy list getters, this getter does not store the empty list it returns when the
     * field is unset. Adding to that list does not change the lockout; setDaysOfWeekToRepeat does.
     */
    public List<Integer> getDaysOfWeekToRepeat() {
        if (daysOfWeekToRepeat != null) {
            return daysOfWeekToRepeat;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Length of the current window in milliseconds; 0 when neither time has been set.
     */
    public long getDurationMs() {
        return getEndTime() - getStartTime();
    }

    /**
     * When endDay is unset, derives it from getStartDay, adding one day for overnight lockouts.
     * Setting DAY_OF_YEAR on a current-year calendar and reading it back normalizes overflow, so
     * start day 365 of a 365-day year plus one returns 1. The year of that result is not returned;
     * getEndYear supplies the year separately.
     */
    public int getEndDay() {
        if (endDay == 0) {
            Calendar newCal = new GregorianCalendar();

            int day = getStartDay();

            if (Utils.isOvernightLockout(this)) {
                //the lockout ends the following day
                day++;
                newCal.set(Calendar.DAY_OF_YEAR, day);
            } else {
                newCal.set(Calendar.DAY_OF_YEAR, day);
            }
            return newCal.get(Calendar.DAY_OF_YEAR);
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
        return endTime;
    }

    /**
     * 0 means unset and yields the current calendar year.
     */
    public int getEndYear() {
        if (endYear != 0) {
            return endYear;
        } else {
            return (new GregorianCalendar()).get(Calendar.YEAR);
        }
    }

    public boolean getHideNotifications() {
        return hideNotifications;
    }

    /**
     * Each deprecated list getter returns a fresh empty list when its field is null, without
     * storing it.
     */
    @Deprecated
    public List<AppListItem> getListAllowedApps() {
        if (listAllowedApps != null) {
            return listAllowedApps;
        } else {
            return new ArrayList<>();
        }
    }

    @Deprecated
    public List<AppListItem> getListAllowedAppsToChangeTo() {
        if (listAllowedAppsToChangeTo != null) {
            return listAllowedAppsToChangeTo;
        } else {
            return new ArrayList<>();
        }
    }

    @Deprecated
    public List<LockoutLocation> getListAllowedLocations() {
        if (listAllowedLocations != null) {
            return listAllowedLocations;
        } else {
            return new ArrayList<>();
        }
    }

    @Deprecated
    public List<AppListItem> getListBlockedApps() {
        if (listBlockedApps != null) {
            return listBlockedApps;
        } else {
            return new ArrayList<>();
        }
    }

    @Deprecated
    public List<AppListItem> getListBlockedAppsToChangeTo() {
        if (listBlockedAppsToChangeTo != null) {
            return listBlockedAppsToChangeTo;
        } else {
            return new ArrayList<>();
        }
    }

    @Deprecated
    public List<LockoutLocation> getListBlockedLocations() {
        if (listLockoutLocations != null) {
            return listLockoutLocations;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Both location list getters create and store an empty list on first call, like the app list
     * getters.
     */
    public LockoutLocationList getLocationListToAllow() {
        if (locationListToAllow == null) {
            locationListToAllow = new LockoutLocationList("", new ArrayList<LockoutLocation>());
        }

        return locationListToAllow;
    }

    public LockoutLocationList getLocationListToBlock() {
        if (locationListToBlock == null) {
            locationListToBlock = new LockoutLocationList("", new ArrayList<LockoutLocation>());
        }

        return locationListToBlock;
    }

    public int getLocationMode() {
        if (locationMode != 0) {
            return locationMode;
        } else {
            return Lockout.LOCATION_MODE_BLOCK;
        }
    }

    public int getManualBreakDurationMin() {
        if (breakDurationManualMin != 0) {
            return breakDurationManualMin;
        } else {
            return 5;
        }
    }

    public int getManualBreakIntervalMin() {
        if (breakIntervalManualMin != 0) {
            return breakIntervalManualMin;
        } else {
            return 60;
        }
    }

    @Deprecated
    public boolean getModeExpanded() {
        return modeExpanded;
    }

    public UUID getUsageRuleUUID() {
        return usageRuleUUID;
    }

    @Deprecated
    public String getNameAllowedAppsList() {
        if (nameAllowedAppsList != null) {
            return nameAllowedAppsList;
        } else {
            return "";
        }
    }

    @Deprecated
    public String getNameBlockedAppsList() {
        if (nameBlockedAppsList != null) {
            return nameBlockedAppsList;
        } else {
            return "";
        }
    }

    /**
     * Never returns null; an unset name reads as an empty string, which also appears in the debug
     * logs.
     */
    public String getNameLockout() {
        if (nameLockout != null) {
            return nameLockout;
        } else {
            return "";
        }
    }

    @Deprecated
    public boolean getOptionsExpanded() {
        return optionsExpanded;
    }

    public String getPaidExitSku() {
        return paidExitSku;
    }

    /**
     * 0 means unset and yields 30 minutes.
     */
    public int getQuickSetDurationMin() {
        if (quickSetDurationMin != 0) {
            return quickSetDurationMin;
        } else {
            return 30;
        }
    }

    public boolean getRepeat() {
        return repeat;
    }

    public boolean getSilentRinger() {
        return silentRinger;
    }

    /**
     * When startDay is unset, derives it from today. It steps back one day when
     * Utils.isBeforeEndOfLockout reports true, steps forward one day when
     * Utils.isAfterEndOfLockoutWindow reports true, and otherwise uses today. Reading DAY_OF_YEAR
     * back normalizes the result, so stepping back from January 1 gives 365 or 366.
     */
    public int getStartDay() {
        if (startDay == 0) {
            Calendar newCal = new GregorianCalendar();

            boolean overnightLockout = Utils.isOvernightLockout(this);

            if (Utils.isBeforeEndOfLockout(overnightLockout, this)) {
                // start of the current lockout was yesterday
                newCal.set(Calendar.DAY_OF_YEAR, newCal.get(Calendar.DAY_OF_YEAR) - 1);
            } else if (Utils.isAfterEndOfLockoutWindow(overnightLockout, this)) {
                // start of the next lockout is tomorrow
                newCal.set(Calendar.DAY_OF_YEAR, newCal.get(Calendar.DAY_OF_YEAR) + 1);
            }

            return newCal.get(Calendar.DAY_OF_YEAR);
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
        return startTime;
    }

    public int getStartYear() {
        if (startYear != 0) {
            return startYear;
        } else {
            return (new GregorianCalendar()).get(Calendar.YEAR);
        }
    }

    public boolean getStopBackgroundPlayback() {
        return stopBackgroundPlayback;
    }

    public long getTimeManualBreakEnd() {
        return timeManualBreakEnd;
    }

    /**
     * Finds the next moment the break state changes. Auto modes take the earlier of the next break
     * start and the next break end, skipping whichever is -1, and return -1 when both are -1. With
     * start 8:00, interval 60, duration 5 and now 9:02, the next start is 10:05 and the next end
     * is 9:05, so 9:05 is returned. Manual mode returns the manual break end while it lies ahead,
     * else -1.
     */
    public long getTimeNextBreakStartOrEnd() {
        int breakMode = getBreakMode();
        if (breakMode == BREAK_MODE_AUTO || breakMode == BREAK_MODE_AUTO_CLOCK) {
            long nextBreakStart = getTimeNextAutoBreakStart();
            long nextBreakEnd = getTimeNextAutoBreakEnd();
            if (nextBreakStart == -1) {
                return nextBreakEnd;
            } else if (nextBreakEnd == -1) {
                return nextBreakStart;
            } else {
                return Math.min(nextBreakStart, nextBreakEnd);
            }
        } else {
            if (timeManualBreakEnd > System.currentTimeMillis()) {
                return timeManualBreakEnd;
            } else {
                return -1;
            }
        }
    }

    /**
     * In manual mode, the next break comes one interval after the start, or one interval after the
     * last manual break ended once a whole interval has passed since the start. With start 9:00,
     * interval 60 and now 9:30 this gives 10:00 - 9:30 = 30 minutes. Auto modes subtract now from
     * getTimeNextAutoBreakStart, so when no break start remains before endTime the result is -1
     * minus now, a large negative number.
     */
    public long getTimeUntilNextBreak() {
        long breakStartTime;
        long timeNow = System.currentTimeMillis();
        if (this.getBreakMode() == BREAK_MODE_MANUAL) {
            long breakIntervalMs = this.getManualBreakIntervalMin() * 60 * 1000L;
            if (timeNow - startTime >= breakIntervalMs) {
                breakStartTime = timeManualBreakEnd + breakIntervalMs;
            } else {
                breakStartTime = startTime + breakIntervalMs;
            }
            return (breakStartTime - timeNow);
        } else {
            return (getTimeNextAutoBreakStart() - timeNow);
        }
    }

    public boolean getTurnOnDND() {
        return turnOnDND;
    }

    public int getType() {
        return type;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean getUpdateAppListToAllow() {
        return updateAppListToAllow;
    }

    public boolean getUpdateAppListToBlock() {
        return updateAppListToBlock;
    }

    public boolean getUpdateLocationListToAllow() {
        return updateLocationListToAllow;
    }

    public boolean getUpdateLocationListToBlock() {
        return updateLocationListToBlock;
    }

    public boolean getUpdateWebsiteListToAllow() {
        return updateWebsiteListToAllow;
    }

    public boolean getUpdateWebsiteListToBlock() {
        return updateWebsiteListToBlock;
    }

    public WebsiteList getWebsiteListToAllow() {
        if (allowedWebsiteList == null) {
            allowedWebsiteList = new WebsiteList("", new ArrayList<>());
        }

        return allowedWebsiteList;
    }

    public WebsiteList getWebsiteListToBlock() {
        if (blockedWebsiteList == null) {
            blockedWebsiteList = new WebsiteList("", new ArrayList<>());
        }

        return blockedWebsiteList;
    }

    @Deprecated
    public WebsiteList getWebsiteListToBlockToChangeTo() {
        if (blockedWebsiteListToChangeTo != null) {
            return blockedWebsiteListToChangeTo;
        } else {
            return new WebsiteList("", new ArrayList<>());
        }
    }

    public int getWebsiteLockoutMode() {
        if (websiteLockoutMode != 0) {
            return websiteLockoutMode;
        } else {
            return Lockout.WEBSITE_LOCKOUT_MODE_BLOCK;
        }
    }

    @Deprecated
    public boolean hasAllowedLocations() {
        // Combines the deprecated flag with the current allow list, not with the deprecated
        // location lists.
        return hasAllowedLocations && !getLocationListToAllow().getListLockoutLocations().isEmpty();
    }

    @Deprecated
    public boolean hasBlockedLocations() {
        // Uses the locationSpecific flag and the block list without looking at locationMode.
        return locationSpecific && !getLocationListToBlock().getListLockoutLocations().isEmpty();
    }

    public boolean hasBreaks() {
        return hasBreaks;
    }

    /**
     * hashCode and equals both use only the UUID, so they agree, and changing any setting never
     * changes a lockout's hash.
     */
    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }

    @Override
    public boolean equals(Object otherLockout) {
        return otherLockout == this ||
                (otherLockout instanceof Lockout
                        && this.getUUID().equals(((Lockout) otherLockout).getUUID()));
    }

    /**
     * All three must hold: the locationSpecific flag, allow mode (an unset mode counts as block),
     * and a non-empty allow list.
     */
    public boolean isAllowingLocations() {
        return locationSpecific && getLocationMode() == Lockout.LOCATION_MODE_ALLOW
                && !getLocationListToAllow().getListLockoutLocations().isEmpty();
    }

    public boolean isBlockingLocations() {
        return locationSpecific && getLocationMode() == Lockout.LOCATION_MODE_BLOCK
                && !getLocationListToBlock().getListLockoutLocations().isEmpty();
    }

    /**
     * In allow mode this is true whatever the lists hold. In block mode, including an unset mode,
     * it needs at least one URL or keyword in the block list.
     */
    public boolean isBlockingWebsites() {
        int lockoutMode = getWebsiteLockoutMode();

        return (lockoutMode == WEBSITE_LOCKOUT_MODE_ALLOW)
                || (lockoutMode == WEBSITE_LOCKOUT_MODE_BLOCK
                && !getWebsiteListToBlock().getListURLsAndKeywords().isEmpty());
    }

    /**
     * Returns true if the current system time is between the lockout's start and end times.
     */
    @Deprecated
    public boolean isCurrentTimeWithinLockoutOld() {

        // The 3000 ms slack counts the lockout as started up to three seconds before startTime;
        // endTime itself is already outside.
        long currentTime = System.currentTimeMillis();

        //return true if the current system time is between the lockout's start and end times
        return startTime - 3000 <= currentTime && endTime > currentTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Derived rather than read from the raw flag: setLocationSpecific(true) alone is not enough,
     * because the list for the current mode must also be non-empty.
     */
    public boolean isLocationSpecific() {
        return isBlockingLocations() || isAllowingLocations();
    }

    /**
     * Reports whether a break is running now; the result is false whenever breaks are off or the
     * caller passes false for checkBreaks.
     */
    public boolean isOnBreak(boolean checkBreaks) {
        if (!hasBreaks || !checkBreaks) {
            return false;
        }

        boolean onBreak = false;

        int breakMode = getBreakMode();
        if (breakMode == Lockout.BREAK_MODE_AUTO || breakMode == Lockout.BREAK_MODE_AUTO_CLOCK) {
            long timeNow = System.currentTimeMillis();
            if (breakMode == Lockout.BREAK_MODE_AUTO) {
                // BREAK_MODE_AUTO measures from startTime: the first break starts one interval in,
                // and each later break starts an interval after the previous one ended. With start
                // 9:00, interval 60 and duration 5 the breaks are 10:00-10:05, 11:05-11:10,
                // 12:10-12:15, and so on. Only breaks that start before endTime are checked.
                long breakIntervalMs = getAutoBreakIntervalMin() * 60000L;
                long breakDurationMs = getAutoBreakDurationMin() * 60000L;

                long nextBreakStartTime = startTime + breakIntervalMs;
                while (nextBreakStartTime < endTime) {
                    if (timeNow >= nextBreakStartTime &&
                            timeNow < nextBreakStartTime + breakDurationMs) {
                        onBreak = true;
                        break;
                    } else {
                        nextBreakStartTime = nextBreakStartTime + breakIntervalMs + breakDurationMs;
                    }
                }
            } else {
                // BREAK_MODE_AUTO_CLOCK anchors to midnight of the start day, so breaks begin at
                // fixed clock times and the step is the interval alone, without the duration.
                // Interval 60 and duration 5 give breaks from each full hour to five past. The
                // first candidate is midnight plus one interval, not midnight itself.
                Calendar breakStartCal = new GregorianCalendar();
                breakStartCal.setTimeInMillis(startTime);
                breakStartCal.set(Calendar.HOUR_OF_DAY, 0);
                breakStartCal.set(Calendar.MINUTE, 0);
                breakStartCal.set(Calendar.SECOND, 0);

                long breakIntervalMs = getAutoClockBreakIntervalMin() * 60000L;
                long breakDurationMs = getAutoClockBreakDurationMin() * 60000L;

                long nextBreakStartTime = breakStartCal.getTimeInMillis();
                while (true) {
                    nextBreakStartTime = nextBreakStartTime + breakIntervalMs;
                    // The first break start at or after endTime ends the search, which also bounds
                    // the loop.
                    if (nextBreakStartTime >= endTime) {
                        break;
                    }

                    if (timeNow >= nextBreakStartTime &&
                            timeNow < nextBreakStartTime + breakDurationMs) {
                        onBreak = true;
                        break;
                    }
                }
            }
        } else {
            // Manual breaks last only while timeManualBreakEnd is in the future.
            if (timeManualBreakEnd > System.currentTimeMillis()) {
                onBreak = true;
            }
        }

        return onBreak;
    }

    @Deprecated
    public boolean isRepeatingOld() {
        // Because the current types share 3 and 4 with the Monday and Tuesday types, this is true
        // for types 3 through 9 and false for 1, 2 and any other value.
        return (type == TYPE_USAGE_BASED || type == TYPE_SCHEDULED || type == TYPE_REPEATING_MONDAY
                || type == TYPE_REPEATING_TUESDAY || type == TYPE_REPEATING_WEDNESDAY
                || type == TYPE_REPEATING_THURSDAY || type == TYPE_REPEATING_FRIDAY
                || type == TYPE_REPEATING_SATURDAY || type == TYPE_REPEATING_SUNDAY);
    }

    public void setAllowPaidExit(boolean allowPaidExit) {
        this.allowPaidExit = allowPaidExit;
    }

    /**
     * Stores a new AppList built from the argument rather than the argument itself; null stores an
     * empty list. The matching update flag is reset to false afterwards, and the other list
     * setters below follow the same pattern.
     */
    public void setAppListToAllow(AppList appListToAllow) {
        if (appListToAllow == null) {
            this.appListToAllow = new AppList("", new ArrayList<AppListItem>());
        } else {
            this.appListToAllow = new AppList(appListToAllow);
        }
        setUpdateAppListToAllow(false);
    }

    public void setAppListToBlock(AppList appListToBlock) {
        if (appListToBlock == null) {
            this.appListToBlock = new AppList("", new ArrayList<AppListItem>());
        } else {
            this.appListToBlock = new AppList(appListToBlock);
        }
        setUpdateAppListToBlock(false);
    }

    public void setAppLockoutMode(int lockoutMode) {
        this.lockoutMode = lockoutMode;
    }

    public void setAutoBreakDurationMin(int breakDurationMin) {
        this.breakDurationMin = breakDurationMin;
    }

    public void setAutoBreakIntervalMin(int breakIntervalMin) {
        this.breakIntervalMin = breakIntervalMin;
    }

    public void setAutoClockBreakDurationMin(int breakDurationAutoClockMin) {
        this.breakDurationAutoClockMin = breakDurationAutoClockMin;
    }

    public void setAutoClockBreakIntervalMin(int breakIntervalAutoClockMin) {
        this.breakIntervalAutoClockMin = breakIntervalAutoClockMin;
    }

    public void setBlockDNSSettings(boolean blockDNSSettings) {
        this.blockDNSSettings = blockDNSSettings;
    }

    @Deprecated
    public void setBlockWebsites(boolean blockWebsites) {
        this.blockWebsites = blockWebsites;
    }

    public void setBreakMode(int breakMode) {
        this.breakMode = breakMode;
    }

    /**
     * Copies the list, so later changes to the argument do not reach the lockout; a null argument
     * throws NullPointerException from the ArrayList constructor.
     */
    public void setDaysOfWeekToRepeat(List<Integer> daysOfWeekToRepeat) {
        this.daysOfWeekToRepeat = new ArrayList<>(daysOfWeekToRepeat);
    }

    /**
     * Clears timeManualBreakEnd only on a switch from disabled to enabled, so a manual break left
     * over from an earlier run cannot make the re-enabled lockout begin on a break. Re-enabling a
     * lockout that is already enabled keeps its break.
     */
    public void setEnabled(boolean enabled) {
        if (enabled && !this.enabled) {
            timeManualBreakEnd = 0;
        }

        this.enabled = enabled;
    }

    /**
     * Stores endTime as given. When regenerateTimeValues is true, generateFreshStartAndEndTimes
     * then recomputes both times from the hour and minute, replacing the passed endTime, except
     * for usage-based lockouts.
     */
    public void setEndClockTime(int endHour, int endMinute, long endTime, boolean regenerateTimeValues) {
        Utils.logDebug(TAG, "setEndClockTime()");

        this.endHour = endHour;
        this.endMinute = endMinute;
        this.endTime = endTime;

        if (regenerateTimeValues) {
            generateFreshStartAndEndTimes(false);
        }
    }

    /**
     * The day and year matter only to one-time lockouts, where generateFreshStartAndEndTimes reads
     * them through getEndDay/getEndYear.
     */
    public void setEndDate(int endDay, int endYear, boolean regenerateTimeValues) {
        Utils.logDebug(TAG, "setEndDate()");

        this.endDay = endDay;
        this.endYear = endYear;

        if (regenerateTimeValues) {
            generateFreshStartAndEndTimes(false);
        }
    }

    /**
     * Derives endHour and endMinute from the given instant in the default time zone. With the flag
     * true, seconds and milliseconds are dropped, so 10:15:42.500 is stored as 10:15:00.000. Only
     * one-time lockouts also record the day and year, since repeating ones choose their day from
     * the repeat days.
     */
    public void setEndTime(long endTime, boolean setSecondsAndMillisecondsToZero) {
        GregorianCalendar newGCal = new GregorianCalendar();
        newGCal.setTimeInMillis(endTime);
        if (setSecondsAndMillisecondsToZero) {
            newGCal.set(Calendar.SECOND, 0);
            newGCal.set(Calendar.MILLISECOND, 0);
            this.endTime = newGCal.getTimeInMillis();
        } else {
            this.endTime = endTime;
        }
        endHour = newGCal.get(Calendar.HOUR_OF_DAY);
        endMinute = newGCal.get(Calendar.MINUTE);

        if (!repeat) {
            endDay = newGCal.get(Calendar.DAY_OF_YEAR);
            endYear = newGCal.get(Calendar.YEAR);
        }
    }

    public void setHasBreaks(boolean hasBreaks) {
        this.hasBreaks = hasBreaks;
    }

    public void setHideNotifications(boolean hideNotifications) {
        this.hideNotifications = hideNotifications;
    }

    /**
     * Copies the list and resets the matching update flag; a null argument throws
     * NullPointerException from the ArrayList constructor.
     */
    @Deprecated
    public void setListAllowedApps(List<AppListItem> listAllowedApps) {
        this.listAllowedApps = new ArrayList<>(listAllowedApps);
        setUpdateAppListToAllow(false);
    }

    @Deprecated
    public void setListAllowedLocations(List<LockoutLocation> listAllowedLocations) {
        this.listAllowedLocations = new ArrayList<>(listAllowedLocations);
    }

    @Deprecated
    public void setListBlockedApps(List<AppListItem> listBlockedApps) {
        this.listBlockedApps = new ArrayList<>(listBlockedApps);
        setUpdateAppListToBlock(false);
    }

    @Deprecated
    public void setListBlockedLocations(List<LockoutLocation> listLockoutLocations) {
        this.listLockoutLocations = new ArrayList<>(listLockoutLocations);
    }

    public void setLocationListToAllow(LockoutLocationList locationListToAllow) {
        if (locationListToAllow == null) {
            this.locationListToAllow = new LockoutLocationList("", new ArrayList<LockoutLocation>());
        } else {
            this.locationListToAllow = new LockoutLocationList(locationListToAllow);
        }
        setUpdateLocationListToAllow(false);
    }

    public void setLocationListToBlock(LockoutLocationList locationListToBlock) {
        if (locationListToBlock == null) {
            this.locationListToBlock = new LockoutLocationList("", new ArrayList<LockoutLocation>());
        } else {
            this.locationListToBlock = new LockoutLocationList(locationListToBlock);
        }
        setUpdateLocationListToBlock(false);
    }

    public void setLocationMode(int locationMode) {
        this.locationMode = locationMode;
    }

    public void setLocationSpecific(boolean locationSpecific) {
        this.locationSpecific = locationSpecific;
    }

    public void setManualBreakDurationMin(int breakDurationManualMin) {
        this.breakDurationManualMin = breakDurationManualMin;
    }

    public void setManualBreakIntervalMin(int breakIntervalManualMin) {
        this.breakIntervalManualMin = breakIntervalManualMin;
    }

    @Deprecated
    public void setModeExpanded(boolean modeExpanded) {
        this.modeExpanded = modeExpanded;
    }

    @Deprecated
    public void setNameAllowedAppsList(String nameAllowedAppsList) {
        this.nameAllowedAppsList = nameAllowedAppsList;
    }

    @Deprecated
    public void setNameBlockedAppsList(String nameBlockedAppsList) {
        this.nameBlockedAppsList = nameBlockedAppsList;
    }

    public void setNameLockout(String nameLockout) {
        this.nameLockout = nameLockout;
    }

    @Deprecated
    public void setOptionsExpanded(boolean optionsExpanded) {
        this.optionsExpanded = optionsExpanded;
    }

    public void setPaidExitSku(String paidExitSku) {
        this.paidExitSku = paidExitSku;
    }

    public void setQuickSetDurationMin(int quickSetDurationMin) {
        this.quickSetDurationMin = quickSetDurationMin;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setSilentRinger(boolean silentRinger) {
        this.silentRinger = silentRinger;
    }

    /**
     * Updates only the hour and minute. startTime keeps its old value unless regenerateTimeValues
     * is true.
     */
    public void setStartClockTime(int startHour, int startMinute, boolean regenerateTimeValues) {
        Utils.logDebug(TAG, "setStartClockTime()");

        this.startHour = startHour;
        this.startMinute = startMinute;

        if (regenerateTimeValues) {
            generateFreshStartAndEndTimes(false);
        }
    }

    /**
     * The day and year matter only to one-time lockouts; startTime keeps its old value unless
     * regenerateTimeValues is true.
     */
    public void setStartDate(int startDay, int startYear, boolean regenerateTimeValues) {
        Utils.logDebug(TAG, "setStartDate()");

        this.startDay = startDay;
        this.startYear = startYear;

        if (regenerateTimeValues) {
            generateFreshStartAndEndTimes(false);
        }
    }

    /**
     * Mirrors setEndTime: hour and minute are derived from the instant, and the day and year are
     * recorded only when repeat is false.
     */
    public void setStartTime(long startTime, boolean setSecondsAndMillisecondsToZero) {
        GregorianCalendar newGCal = new GregorianCalendar();
        newGCal.setTimeInMillis(startTime);

        if (setSecondsAndMillisecondsToZero) {
            newGCal.set(Calendar.SECOND, 0);
            newGCal.set(Calendar.MILLISECOND, 0);
            this.startTime = newGCal.getTimeInMillis();
        } else {
            this.startTime = startTime;
        }
        startHour = newGCal.get(Calendar.HOUR_OF_DAY);
        startMinute = newGCal.get(Calendar.MINUTE);

        if (!repeat) {
            startDay = newGCal.get(Calendar.DAY_OF_YEAR);
            startYear = newGCal.get(Calendar.YEAR);
        }
    }

    public void setStopBackgroundPlayback(boolean stopBackgroundPlayback) {
        this.stopBackgroundPlayback = stopBackgroundPlayback;
    }

    /**
     * Epoch milliseconds. A value of 0 or any past time ends a manual break at once for isOnBreak
     * and getTimeNextBreakStartOrEnd.
     */
    public void setTimeManualBreakEnd(long timeManualBreakEnd) {
        this.timeManualBreakEnd = timeManualBreakEnd;
    }

    public void setTurnOnDND(boolean turnOnDND) {
        this.turnOnDND = turnOnDND;
    }

    public void setUpdateAppListToAllow(boolean updateAppListToAllow) {
        this.updateAppListToAllow = updateAppListToAllow;
    }

    public void setUpdateAppListToBlock(boolean updateAppListToBlock) {
        this.updateAppListToBlock = updateAppListToBlock;
    }

    public void setUpdateLocationListToAllow(boolean updateLocationListToAllow) {
        this.updateLocationListToAllow = updateLocationListToAllow;
    }

    public void setUpdateLocationListToBlock(boolean updateLocationListToBlock) {
        this.updateLocationListToBlock = updateLocationListToBlock;
    }

    public void setUpdateWebsiteListToAllow(boolean updateWebsiteListToAllow) {
        this.updateWebsiteListToAllow = updateWebsiteListToAllow;
    }

    public void setUpdateWebsiteListToBlock(boolean updateWebsiteListToBlock) {
        this.updateWebsiteListToBlock = updateWebsiteListToBlock;
    }

    public void setWebsiteListToAllow(WebsiteList allowedWebsiteList) {
        if (allowedWebsiteList == null) {
            this.allowedWebsiteList = new WebsiteList("", new ArrayList<>());
        } else {
            this.allowedWebsiteList = new WebsiteList(allowedWebsiteList);
        }
        setUpdateWebsiteListToAllow(false);
    }

    public void setWebsiteListToBlock(WebsiteList blockedWebsiteList) {
        if (blockedWebsiteList == null) {
            this.blockedWebsiteList = new WebsiteList("", new ArrayList<>());
        } else {
            this.blockedWebsiteList = new WebsiteList(blockedWebsiteList);
        }
        setUpdateWebsiteListToBlock(false);
    }

    public void setWebsiteLockoutMode(int websiteLockoutMode) {
        this.websiteLockoutMode = websiteLockoutMode;
    }

    /**
     * Returns the first break end at or after now and before endTime, or -1 when none remains or
     * the mode is manual. In auto mode, ends fall at start + interval + duration and then every
     * interval + duration: 9:00, 60 and 5 give 10:05, 11:10, and so on. In auto-clock mode they
     * fall at midnight + interval + duration and then every interval: 1:05, 2:05, and so on.
     */
    private long getTimeNextAutoBreakEnd() {
        long timeNextEnd = -1;

        long timeNow = System.currentTimeMillis();
        if (getBreakMode() == BREAK_MODE_AUTO) {
            long breakIntervalMs = getAutoBreakIntervalMin() * 60000L;
            long breakDurationMs = getAutoBreakDurationMin() * 60000L;

            // A break whose end is not before endTime is never reported, even when that break has
            // already begun.
            long breakEnd = startTime + breakIntervalMs + breakDurationMs;
            while (breakEnd < endTime) {
                if (breakEnd >= timeNow) {
                    timeNextEnd = breakEnd;
                    break;
                } else {
                    breakEnd = breakEnd + breakIntervalMs + breakDurationMs;
                }
            }
        } else if (getBreakMode() == BREAK_MODE_AUTO_CLOCK) {
            Calendar breakStartCal = new GregorianCalendar();
            breakStartCal.setTimeInMillis(startTime);
            breakStartCal.set(Calendar.HOUR_OF_DAY, 0);
            breakStartCal.set(Calendar.MINUTE, 0);
            breakStartCal.set(Calendar.SECOND, 0);

            long breakIntervalMs = getAutoClockBreakIntervalMin() * 60000L;
            long breakDurationMs = getAutoClockBreakDurationMin() * 60000L;

            long breakEnd = breakStartCal.getTimeInMillis() + breakIntervalMs + breakDurationMs;
            while (true) {
                if (breakEnd >= endTime) {
                    break;
                }
                if (breakEnd >= timeNow) {
                    timeNextEnd = breakEnd;
                    break;
                } else {
                    breakEnd = breakEnd + breakIntervalMs;
                }
            }
        }

        return timeNextEnd;
    }

    /**
     * Walks break starts the same way getTimeNextAutoBreakEnd walks break ends. In auto mode the
     * first start is start + interval, then every interval + duration; in auto-clock mode it is
     * midnight + interval, then every interval. A break that began before now is skipped, so
     * during a break this returns the following one, or -1 when none starts before endTime.
     */
    private long getTimeNextAutoBreakStart() {
        long timeNextBreakStart = -1;

        long timeNow = System.currentTimeMillis();
        if (getBreakMode() == BREAK_MODE_AUTO) {
            long breakIntervalMs = getAutoBreakIntervalMin() * 60000L;
            long breakDurationMs = getAutoBreakDurationMin() * 60000L;

            long breakStart = startTime + breakIntervalMs;
            while (breakStart < endTime) {
                if (breakStart >= timeNow) {
                    timeNextBreakStart = breakStart;
                    break;
                } else {
                    breakStart = breakStart + breakIntervalMs + breakDurationMs;
                }
            }
        } else if (getBreakMode() == BREAK_MODE_AUTO_CLOCK) {
            Calendar breakStartCal = new GregorianCalendar();
            breakStartCal.setTimeInMillis(startTime);
            breakStartCal.set(Calendar.HOUR_OF_DAY, 0);
            breakStartCal.set(Calendar.MINUTE, 0);
            breakStartCal.set(Calendar.SECOND, 0);

            long breakIntervalMs = getAutoClockBreakIntervalMin() * 60000L;

            long breakStart = breakStartCal.getTimeInMillis() + breakIntervalMs;
            while (true) {
                if (breakStart >= endTime) {
                    break;
                }
                if (breakStart >= timeNow) {
                    timeNextBreakStart = breakStart;
                    break;
                } else {
                    breakStart = breakStart + breakIntervalMs;
                }
            }
        }

        return timeNextBreakStart;
    }

}
