package com.ralnora.lockmeout.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The app's one helper class: logging, formatting, schedule rules and Android helpers.
 */
public class Utils {

    //--logging--
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    //--views--
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    //--schedule--

    /**
     * A window whose end clock time is not after its start clock time crosses midnight.
     */
    public static boolean isOvernightLockout(Lockout lockout) {
        return isOvernight(lockout.getStartHour(), lockout.getStartMinute(), lockout.getEndHour(), lockout.getEndMinute());
    }

    public static boolean isOvernightRule(UsageRule rule) {
        return isOvernight(rule.getStartHour(), rule.getStartMinute(), rule.getEndHour(), rule.getEndMinute());
    }

    /**
     * True while the tail of an overnight window that began yesterday still runs.
     */
    public static boolean isBeforeEndOfLockout(boolean overnight, Lockout lockout) {
        return overnight && minutesOfDayNow() < lockout.getEndHour() * 60 + lockout.getEndMinute();
    }

    public static boolean isBeforeEndOfRule(boolean overnight, UsageRule rule) {
        return overnight && minutesOfDayNow() < rule.getEndHour() * 60 + rule.getEndMinute();
    }

    /**
     * True once today's same-day window is over, so the next one starts on a later day.
     */
    public static boolean isAfterEndOfLockoutWindow(boolean overnight, Lockout lockout) {
        return !overnight && minutesOfDayNow() >= lockout.getEndHour() * 60 + lockout.getEndMinute();
    }

    public static boolean isAfterEndOfRuleWindow(boolean overnight, UsageRule rule) {
        return !overnight && minutesOfDayNow() >= rule.getEndHour() * 60 + rule.getEndMinute();
    }

    /**
     * Days from today to the next day whose Calendar.DAY_OF_WEEK is in the list. Without
     * regenerating it is at least tomorrow; when regenerating it is the first such day after the
     * day of the current start, which may be today.
     */
    public static int getDaysUntilNextOccurrence(List<Integer> daysOfWeek, boolean regenerateTimes, long currentStartTime) {
        if (daysOfWeek == null || daysOfWeek.isEmpty()) {
            return 0;
        }
        Calendar day = new GregorianCalendar();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Calendar currentStartDay = new GregorianCalendar();
        currentStartDay.setTimeInMillis(currentStartTime);
        currentStartDay.set(Calendar.HOUR_OF_DAY, 23);
        currentStartDay.set(Calendar.MINUTE, 59);
        int days = 0;
        if (!regenerateTimes) {
            day.add(Calendar.DAY_OF_YEAR, 1);
            days = 1;
        }
        while (days < 7 * 54) {
            if (daysOfWeek.contains(day.get(Calendar.DAY_OF_WEEK))
                    && (!regenerateTimes || day.getTimeInMillis() > currentStartDay.getTimeInMillis())) {
                return days;
            }
            day.add(Calendar.DAY_OF_YEAR, 1);
            days++;
        }
        return days;
    }

    //--lockout state--

    /**
     * True while the lockout is enabled and now lies within its start and end. Scheduled
     * lockouts count only while daily locking is on; usage-based ones always count.
     */
    public static boolean isLockoutActive(Lockout lockout, boolean dailyLocking) {
        long now = System.currentTimeMillis();
        return lockout.isEnabled() && (dailyLocking || lockout.getType() == Lockout.TYPE_USAGE_BASED)
                && lockout.getStartTime() <= now && now < lockout.getEndTime();
    }

    /**
     * True while the rule is enabled and now lies within its enforcement window.
     */
    public static boolean isRuleActive(UsageRule rule) {
        long now = System.currentTimeMillis();
        return rule != null && rule.isEnabled() && rule.getStartTime() <= now && now < rule.getEndTime();
    }

    //--formatting--
    public static String formatClockTime(Context context, int hourOfDay, int minute) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    public static String formatDate(Context context, int year, int dayOfYear) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
        return DateFormat.getMediumDateFormat(context).format(calendar.getTime());
    }

    //--android--
    public static void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            logError("LockMeOut.Utils", "Could not start activity: " + e.getMessage());
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static List<Lockout> getActiveLockoutsAll(List<Lockout> lockouts, boolean dailyLocking) {
        List<Lockout> active = new ArrayList<>();
        for (Lockout lockout : lockouts) {
            if (isLockoutActive(lockout, dailyLocking)) {
                active.add(lockout);
            }
        }
        return active;
    }

    private static boolean isOvernight(int startHour, int startMinute, int endHour, int endMinute) {
        return endHour * 60 + endMinute <= startHour * 60 + startMinute;
    }

    private static int minutesOfDayNow() {
        Calendar now = new GregorianCalendar();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }
}
