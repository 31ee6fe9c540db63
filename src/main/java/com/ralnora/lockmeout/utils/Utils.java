package com.ralnora.lockmeout.utils;

import android.content.res.Resources;
import android.util.Log;

import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;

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

    private static boolean isOvernight(int startHour, int startMinute, int endHour, int endMinute) {
        return endHour * 60 + endMinute <= startHour * 60 + startMinute;
    }

    private static int minutesOfDayNow() {
        Calendar now = new GregorianCalendar();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }
}
