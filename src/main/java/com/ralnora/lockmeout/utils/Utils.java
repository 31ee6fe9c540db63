package com.ralnora.lockmeout.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.LockoutLocationList;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.models.UsageRuleServiceOnlyProperties;
import com.ralnora.lockmeout.models.WebsiteList;
import com.ralnora.lockmeout.services.IabService;
import com.ralnora.lockmeout.services.LockService;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.ui.DialogHostActivity;
import com.ralnora.lockmeout.ui.dialogs.ChangePasswordDialog;
import com.ralnora.lockmeout.ui.dialogs.ChooseAppsDialog;
import com.ralnora.lockmeout.ui.dialogs.InfoDialog;
import com.ralnora.lockmeout.ui.dialogs.NumberPickerDialog;
import com.ralnora.lockmeout.ui.dialogs.PasswordDialog;
import com.ralnora.lockmeout.ui.dialogs.TimePickerDialogFragment;
import com.ralnora.lockmeout.ui.dialogs.UpgradeDialog;
import com.ralnora.lockmeout.ui.dialogs.WarningDialogFragment;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import billing.BillingManager;
import billing.ProductIds;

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

    //--notifications and lock service--
    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * The lockouts in effect now (as isLockoutActive), less those on a break and the
     * location-based ones whose UUID is listed as being at an allowed location.
     */
    public static List<Lockout> getActiveLockouts(List<Lockout> lockouts, boolean dailyLocking, List<String> lockoutUUIDsAtAllowedLocation) {
        List<Lockout> active = new ArrayList<>();
        for (Lockout lockout : lockouts) {
            if (isLockoutActive(lockout, dailyLocking) && !lockout.isOnBreak(true)
                    && !(lockout.isLocationSpecific() && lockoutUUIDsAtAllowedLocation.contains(lockout.getUUID().toString()))) {
                active.add(lockout);
            }
        }
        return active;
    }

    /**
     * The first lockout in effect now that is not on a break (breaks count only with checkBreaks),
     * or null.
     */
    public static Lockout getActiveLockout(List<Lockout> lockouts, boolean dailyLocking, boolean checkBreaks) {
        for (Lockout lockout : lockouts) {
            if (isLockoutActive(lockout, dailyLocking) && !lockout.isOnBreak(checkBreaks)) {
                return lockout;
            }
        }
        return null;
    }

    /**
     * True when one of the lockouts blocks the package by its app mode: block mode blocks the apps
     * on its block list, allow mode every app not on its allow list, and the lock-screen and total
     * modes every app. Every caller passes null for the two objects and false for the seven flags;
     * nothing in the app gives them a meaning, so they are not read.
     */
    public static boolean isPackageBlockedByAnyLockout(String packageName, List<Lockout> lockouts, Object unusedA, Object unusedB,
                                                       boolean unused1, boolean unused2, boolean unused3, boolean unused4,
                                                       boolean unused5, boolean unused6, boolean unused7) {
        AppListItem app = new AppListItem(packageName, "", true);
        for (Lockout lockout : lockouts) {
            switch (lockout.getAppLockoutMode()) {
                case Lockout.LOCKOUT_MODE_BLOCK_APPS:
                    if (lockout.getAppListToBlock().getListApps().contains(app)) {
                        return true;
                    }
                    break;
                case Lockout.LOCKOUT_MODE_ALLOW_APPS:
                    if (!lockout.getAppListToAllow().getListApps().contains(app)) {
                        return true;
                    }
                    break;
                case Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN:
                case Lockout.LOCKOUT_MODE_TOTAL:
                    return true;
            }
        }
        return false;
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /**
     * The system packages whose clicks the accessibility service watches: settings, settings
     * search, permission controllers, installers, system UI and the makers' device managers. A
     * new list on every call, so callers may add to it.
     */
    public static List<String> getSystemPackageNames() {
        List<String> packageNames = new ArrayList<>();
        packageNames.add("android");
        packageNames.add("com.android.settings");
        packageNames.add("com.google.android.settings.intelligence");
        packageNames.add("com.android.settings.intelligence");
        packageNames.add("com.amazon.settings");
        packageNames.add("com.android.systemui");
        packageNames.add("com.google.android.permissioncontroller");
        packageNames.add("com.android.permissioncontroller");
        packageNames.add("com.google.android.packageinstaller");
        packageNames.add("com.samsung.accessibility");
        packageNames.add("com.android.settingsaccessibility");
        packageNames.add("com.google.android.apps.tips");
        packageNames.add("com.google.android.apps.nbu.files");
        packageNames.add("com.google.android.apps.wellbeing");
        packageNames.add("com.miui.securitycenter");
        packageNames.add("com.samsung.android.lool");
        packageNames.add("com.huawei.systemmanager");
        packageNames.add("com.vivo.abe");
        packageNames.add("com.vivo.systemuiplugin");
        packageNames.add("com.oplus.battery");
        return packageNames;
    }

    //--options: licence--

    /**
     * The unlock ("premium") state. After billing answered (onlineCheckDone and product details
     * found) it is whether an unlock purchase was found, and the answer is stored: the unlock code
     * "u" of this installation and the time "l" of the check, or neither. Otherwise it is the
     * stored state: an unlock code that is this installation's own.
     */
    public static boolean isBillingUnlocked(Context context, boolean onlineCheckDone, boolean productDetailsFound, boolean unlockPurchaseFound,
                                            PreferencesProvider.MultiProcessSharedPreferences prefs,
                                            PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor editor) {
        if (onlineCheckDone && productDetailsFound) {
            String unlockCode = IabService.getUnlockCode(context);
            if (unlockPurchaseFound && unlockCode != null) {
                editor.putString("u", unlockCode).putLong("l", System.currentTimeMillis()).commit();
                return true;
            }
            if (prefs.contains("u") || prefs.contains("l"))
                editor.remove("u").remove("l").commit();
            return false;
        }
        return prefs.contains("u") && IabService.verifyUnlockCode(context, prefs.getString("u", ""));
    }

    /**
     * The lockouts with each finished occurrence moved on: a repeating lockout whose end has passed
     * gets its next times (Lockout.generateFreshStartAndEndTimes(regenerateTimes)), a finished
     * one-time lockout is left out with removeFinished and disabled without it. Usage-based
     * lockouts are kept as they are.
     */
    public static List<Lockout> filterLockouts(List<Lockout> lockouts, boolean removeFinished, boolean regenerateTimes) {
        List<Lockout> filtered = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Lockout lockout : lockouts) {
            if (lockout.getType() != Lockout.TYPE_USAGE_BASED && lockout.isEnabled() && lockout.getEndTime() <= now) {
                if (lockout.getRepeat()) {
                    lockout.generateFreshStartAndEndTimes(regenerateTimes);
                } else if (removeFinished) {
                    continue;
                } else {
                    lockout.setEnabled(false);
                }
            }
            filtered.add(lockout);
        }
        return filtered;
    }

    /**
     * Sets the alarm that starts LockService when its next lockout begins: now if one is in effect
     * now, else the earliest later start of an enabled lockout (scheduled ones only with daily
     * locking). With none ahead, cancelIfNone cancels a pending alarm.
     */
    public static void updateLockoutState(Context context, List<Lockout> lockouts, boolean dailyLocking, boolean cancelIfNone) {
        long now = System.currentTimeMillis();
        long nextStart = getActiveLockout(lockouts, dailyLocking, true) != null ? now : Long.MAX_VALUE;
        for (Lockout lockout : lockouts) {
            if (lockout.isEnabled() && (dailyLocking || lockout.getType() == Lockout.TYPE_USAGE_BASED)
                    && lockout.getStartTime() > now && lockout.getStartTime() < nextStart) {
                nextStart = lockout.getStartTime();
            }
        }
        Intent intent = new Intent(context, LockService.class);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent alarmIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(context, 0, intent, flags)
                : PendingIntent.getService(context, 0, intent, flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (nextStart != Long.MAX_VALUE) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextStart, alarmIntent);
        } else if (cancelIfNone) {
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * The package last moved to the foreground in the past minute (usage access), or null when
     * there is none.
     */
    public static String getForegroundPackageName(Context context) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usageStatsManager.queryEvents(now - 60000, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String packageName = null;
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                packageName = event.getPackageName();
            }
        }
        return packageName;
    }

    // The four integrity checks. Each gives 2 when its property of the installed app holds and 0
    // when it does not; the callers add them up (8 with all four) and grant premium only on their
    // total, so a rebuilt, re-signed, debuggable or side-loaded app stays on the free path.

    /**
     * Signed with exactly one certificate, whose SHA-256 is the release certificate's given to the
     * build in R.string.release_certificate_sha256.
     */
    public static int firstIntegrityCheck(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length != 1) {
                return 0;
            }
            StringBuilder digest = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray())) {
                digest.append(String.format("%02x", b));
            }
            String release = context.getString(R.string.release_certificate_sha256);
            return !release.isEmpty() && digest.toString().equalsIgnoreCase(release) ? 2 : 0;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            logError("LockMeOut.Utils", "firstIntegrityCheck: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Installed by Google Play, where the app and its purchases come from.
     */
    public static int secondIntegrityCheck(Context context) {
        try {
            return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName())) ? 2 : 0;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Not a debuggable build.
     */
    public static int thirdIntegrityCheck(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 ? 2 : 0;
    }

    /**
     * Installed under the package its code was built for, not repackaged under another name.
     */
    public static int fourthIntegrityCheck(Context context) {
        return R.class.getPackage().getName().equals(context.getPackageName()) ? 2 : 0;
    }

    //--detection--

    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * True while a task is pinned or the device runs in lock task (kiosk) mode.
     */
    public static boolean isLockTaskModeActive(ActivityManager activityManager) {
        return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * Lower-cased and without scheme or leading "www.", so "https://www.Example.com/a" becomes
     * "example.com/a".
     */
    public static String normalizeUrl(String url) {
        String normalized = url.trim().toLowerCase();
        int schemeEnd = normalized.indexOf("://");
        if (schemeEnd != -1) {
            normalized = normalized.substring(schemeEnd + 3);
        }
        if (normalized.startsWith("www.")) {
            normalized = normalized.substring(4);
        }
        return normalized;
    }

    /**
     * Index of the "/" that ends the host, or -1 when the address has no path.
     */
    public static int findUrlPathStart(String url) {
        return url.indexOf('/');
    }

    /**
     * True when the entry is a web address, not a keyword or a comma list of keywords.
     */
    public static boolean isUrl(String entry, boolean strict) {
        return !entry.contains(",") && looksLikeUrl(entry, strict);
    }

    /**
     * True when every comma-separated keyword occurs in the URL, ignoring case. Empty keywords
     * are skipped.
     */
    public static boolean containsAllKeywords(String url, String commaSeparatedKeywords) {
        String lowerUrl = url.toLowerCase();
        for (String keyword : commaSeparatedKeywords.split(",")) {
            String trimmed = keyword.trim().toLowerCase();
            if (!trimmed.isEmpty() && !lowerUrl.contains(trimmed)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches when the target occurs in the text once both are reduced to letters and digits, so
     * "Set up" matches "Set-up" and "setup".
     */
    public static boolean looselyMatches(String text, String target, boolean ignoreCase) {
        String looseText = text.replaceAll("[^\\p{L}\\p{N}]", "");
        String looseTarget = target.replaceAll("[^\\p{L}\\p{N}]", "");
        if (ignoreCase) {
            looseText = looseText.toLowerCase();
            looseTarget = looseTarget.toLowerCase();
        }
        return looseText.contains(looseTarget);
    }

    /**
     * Whether a node's text is worth reading as a URL when a whole page is scanned.
     */
    public static boolean isSearchableText(String text, boolean strict) {
        return looksLikeUrl(text, strict);
    }

    /**
     * No spaces and a dotted host. Strict also requires Patterns.WEB_URL to match the whole text.
     */
    private static boolean looksLikeUrl(String text, boolean strict) {
        String trimmed = text.trim();
        if (trimmed.isEmpty() || trimmed.contains(" ") || !trimmed.contains(".")) {
            return false;
        }
        return !strict || Patterns.WEB_URL.matcher(trimmed).matches();
    }

    /**
     * Home-screen packages; the default launcher comes first.
     */
    public static List<String> getLauncherPackageNames(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        List<String> launchers = new ArrayList<>();
        ResolveInfo defaultHome = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (defaultHome != null && defaultHome.activityInfo != null && !defaultHome.activityInfo.packageName.equals("android")) {
            launchers.add(defaultHome.activityInfo.packageName);
        }
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(homeIntent, 0)) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (!launchers.contains(packageName)) {
                launchers.add(packageName);
            }
        }
        return launchers;
    }

    public static String getFirstOrNull(List list) {
        return list == null || list.isEmpty() ? null : (String) list.get(0);
    }

    /**
     * Packages that open web links.
     */
    public static List<String> getBrowserPackageNames(PackageManager packageManager) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        List<String> browsers = new ArrayList<>();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL)) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (!browsers.contains(packageName)) {
                browsers.add(packageName);
            }
        }
        return browsers;
    }

    /**
     * The apps in the foreground according to usage stats: those whose last activity event in
     * the past hour was a resume. Empty without usage access.
     */
    public static List<String> getRecentPackageNames(Context context) {
        List<String> packageNames = new ArrayList<>();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) {
            return packageNames;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = usageStatsManager.queryEvents(now - 3600000L, now);
        if (events == null) {
            return packageNames;
        }
        Map<String, Boolean> resumed = new HashMap<>();
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                resumed.put(event.getPackageName(), true);
            } else if (event.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED
                    || event.getEventType() == UsageEvents.Event.ACTIVITY_STOPPED) {
                resumed.put(event.getPackageName(), false);
            }
        }
        for (Map.Entry<String, Boolean> entry : resumed.entrySet()) {
            if (entry.getValue()) {
                packageNames.add(entry.getKey());
            }
        }
        return packageNames;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The installed apps; with launchableOnly, only those the launcher can start.
     */
    public static List<ApplicationInfo> getInstalledApplications(Context context, boolean launchableOnly) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);
        if (!launchableOnly)
            return apps;
        Set<String> launchable = new HashSet<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
            launchable.add(info.activityInfo.packageName);
        List<ApplicationInfo> result = new ArrayList<>();
        for (ApplicationInfo app : apps) {
            if (launchable.contains(app.packageName))
                result.add(app);
        }
        return result;
    }

    /**
     * Whether the package name is in the list. Every caller passes null for the third and fourth
     * arguments and false for the flags.
     */
    public static boolean isPackageInList(String packageName, List<String> packageNames, Object unusedA, Object unusedB,
                                          boolean flagA, boolean flagB, boolean flagC, boolean flagD, boolean flagE,
                                          boolean flagF, boolean flagG) {
        return packageNames != null && packageNames.contains(packageName);
    }


    /**
     * An allow-apps lockout, or a block-apps lockout with apps on its list.
     */
    public static boolean isAnyLockoutBlockingApps(List<Lockout> lockouts) {
        for (Lockout lockout : lockouts) {
            if (lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_ALLOW_APPS
                    || lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_BLOCK_APPS
                    && !lockout.getAppListToBlock().getListApps().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasLockScreenOnlyLockout(List<Lockout> lockouts) {
        for (Lockout lockout : lockouts) {
            if (lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnyLockoutBlockingDns(List<Lockout> lockouts) {
        for (Lockout lockout : lockouts) {
            if (lockout.getBlockDNSSettings()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when loosening this lockout is refused now; with showMessage a snackbar on the view
     * says why, with the action (entering the password) when given.
     */
    public static boolean isChangePreventedByLockout(Context context, boolean showMessage, View view, String actionLabel, View.OnClickListener action,
                                                     Lockout lockout, boolean dailyLocking, boolean preventScheduled, int minutesPrior,
                                                     boolean preventDuringTime, int startHour, int startMinute, int endHour, int endMinute,
                                                     boolean allowWithPassword) {
        int reason = getChangeDeniedReason(lockout, dailyLocking, true, preventScheduled, minutesPrior, preventDuringTime,
                startHour, startMinute, endHour, endMinute, allowWithPassword);
        return showChangeDenied(context, showMessage, view, actionLabel, action, reason, true);
    }

    public static boolean isChangePreventedByUsageRule(Context context, boolean showMessage, View view, String actionLabel, View.OnClickListener action,
                                                       UsageRule rule, boolean usageBasedLockoutsEnabled, boolean preventDuringUsage,
                                                       boolean preventScheduled, int minutesPrior, boolean preventDuringTime, int startHour,
                                                       int startMinute, int endHour, int endMinute, boolean allowWithPassword) {
        int reason = getChangeDeniedReason(rule, usageBasedLockoutsEnabled, preventDuringUsage, preventScheduled, minutesPrior,
                preventDuringTime, startHour, startMinute, endHour, endMinute, allowWithPassword);
        return showChangeDenied(context, showMessage, view, actionLabel, action, reason, false);
    }

    public static void openSystemSettings(Context context) {
        startActivitySafely(context, new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Starts the component when the package manager can resolve it.
     */
    public static void openActivity(Context context, PackageManager packageManager, String packageName, String className) {
        Intent intent = new Intent().setComponent(new ComponentName(packageName, className)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(packageManager) != null) {
            startActivitySafely(context, intent);
        } else {
            logWarning("LockMeOut.Utils", "Cannot resolve " + packageName + "/" + className);
        }
    }

    public static void startAppLaunchIntent(Context context, PackageManager packageManager, String packageName) {
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            logWarning("LockMeOut.Utils", "No launch intent for " + packageName);
            return;
        }
        startActivitySafely(context, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Collapses the notification shade below Android 12, where the accessibility action for it
     * does not exist.
     */
    @SuppressWarnings("deprecation")
    public static void dismissNotificationShadeOld(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * A broadcast that only this app's receivers get; extras may be null.
     */
    public static void sendBroadcastWithExtras(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.sendBroadcast(intent);
    }

    //--lockouts run--

    /** True while OptionsActivity is started. */
    public static boolean isDebugLogging;
    /** True while PaidExitActivity is started. */
    public static boolean isTrialActive;
    /** Set by the app's other screens while they are started. */
    public static boolean isFreeVersion, isMapsSupported, isPremiumUnlocked;
    /** The entry password was given during this visit to the app's screens. */
    public static boolean isPurchasePending;
    /** The prohibited-changes password was given during this visit, so changes are allowed. */
    public static boolean isLockoutsDisabled;
    /** Further grants of this visit; leaving the app's screens clears them. */
    public static boolean isClockLockoutsIgnored, isUsageRulesDisabled;
    /** Screen flags LockedOutActivity reads; it sets its own, the other screens set theirs. */
    public static boolean lockedOutActivityShowing, mainActivityShowing, settingsActivityShowing,
            permissionRequestShowing, purchaseFlowShowing;

    /**
     * Called by a screen stopping, after it cleared its own flag: with none of the app's screens
     * started the app has left the foreground, and this visit's grants end as OptionsActivity.onStop
     * ends them.
     */
    public static void endVisitIfLastScreen(Activity activity) {
        if (!isFreeVersion && !isMapsSupported && !isPremiumUnlocked && !isDebugLogging && !isTrialActive && !activity.isChangingConfigurations()) {
            isPurchasePending = false;
            isLockoutsDisabled = false;
            isClockLockoutsIgnored = false;
            isUsageRulesDisabled = false;
        }
    }

    /**
     * The end of the last of these lockouts to end, or 0 for none.
     */
    public static long getLockoutEndTime(List<Lockout> lockouts) {
        long endTime = 0;
        for (Lockout lockout : lockouts) {
            endTime = Math.max(endTime, lockout.getEndTime());
        }
        return endTime;
    }

    /**
     * Sets the one exact alarm, which starts MonitorService, for the next moment at which a lockout
     * that counts starts or ends, or an active one starts or ends a break. With no such moment the
     * alarm is cancelled.
     */
    public static void scheduleLockoutAlarm(Context context, List<Lockout> lockouts, boolean dailyLocking) {
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (Lockout lockout : lockouts) {
            if (!lockout.isEnabled() || !(dailyLocking || lockout.getType() == Lockout.TYPE_USAGE_BASED)) {
                continue;
            }
            if (lockout.getStartTime() > now) {
                next = Math.min(next, lockout.getStartTime());
            } else if (lockout.getEndTime() > now) {
                next = Math.min(next, lockout.getEndTime());
                long breakChange = lockout.hasBreaks() ? lockout.getTimeNextBreakStartOrEnd() : -1;
                if (breakChange > now) {
                    next = Math.min(next, breakChange);
                }
            }
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = getMonitorServiceAlarmIntent(context, MonitorService.ACTION_LOCKOUT_ALARM);
        if (next == Long.MAX_VALUE) {
            alarmManager.cancel(alarm);
        } else {
            logDebug("LockMeOut.Utils", "Next lockout alarm at " + next);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm);
        }
    }

    /**
     * What an alarm fires: MonitorService started with the given action.
     */
    public static PendingIntent getMonitorServiceAlarmIntent(Context context, String action) {
        Intent intent = new Intent(context, MonitorService.class).setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(context, 0, intent, flags)
                : PendingIntent.getService(context, 0, intent, flags);
    }

    /**
     * Turns do-not-disturb on (priority only) or off; without notification policy access nothing
     * changes.
     */
    public static void setDoNotDisturb(Context context, boolean on) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.isNotificationPolicyAccessGranted()) {
            notificationManager.setInterruptionFilter(on ? NotificationManager.INTERRUPTION_FILTER_PRIORITY
                    : NotificationManager.INTERRUPTION_FILTER_ALL);
        }
    }

    /**
     * Silences the ringer, or sets it back to the given mode. Changing it needs notification
     * policy access, as do-not-disturb does.
     */
    public static void setRingerAndVolume(Context context, boolean silence, int ringerMode) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.isNotificationPolicyAccessGranted()) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                    .setRingerMode(silence ? AudioManager.RINGER_MODE_SILENT : ringerMode);
        }
    }

    /**
     * A duration in days, hours, minutes and seconds, each part only if its flag is set (the rest
     * goes to the next smaller part shown). A countdown counts every unit begun, so 90.5 s left is
     * 2 min, and it shows seconds in its last minute (45.3 s is 46 s).
     */
    public static String formatDuration(Context context, boolean countdown, boolean showDays, boolean showHours,
                                        boolean showMinutes, boolean showSeconds, long durationMs) {
        boolean seconds = showSeconds || (countdown && durationMs <= DateUtils.MINUTE_IN_MILLIS);
        long unitMs = seconds ? DateUtils.SECOND_IN_MILLIS : DateUtils.MINUTE_IN_MILLIS;
        long rest = (countdown ? (durationMs + unitMs - 1) / unitMs : durationMs / unitMs) * unitMs / 1000;
        long days = showDays ? rest / 86400 : 0;
        rest -= days * 86400;
        long hours = showHours ? rest / 3600 : 0;
        rest -= hours * 3600;
        long minutes = showMinutes ? rest / 60 : 0;
        rest -= minutes * 60;
        List<String> parts = new ArrayList<>();
        if (days > 0) {
            parts.add(context.getString(R.string.duration_days, days));
        }
        if (hours > 0) {
            parts.add(context.getString(R.string.duration_hours, hours));
        }
        if (minutes > 0 || (parts.isEmpty() && !seconds)) {
            parts.add(context.getString(R.string.duration_minutes, minutes));
        }
        if (seconds && (rest > 0 || parts.isEmpty())) {
            parts.add(context.getString(R.string.duration_seconds, rest));
        }
        return TextUtils.join(" ", parts);
    }

    /**
     * Ends the lockout's current occurrence now: a repeating lockout moves on to its next
     * occurrence, any other ends now. With skipUpcoming an occurrence not yet begun is skipped the
     * same way (a one-off is then turned off). Returns whether the lockout changed.
     */
    public static boolean endLockoutEarly(Lockout lockout, boolean skipUpcoming) {
        long now = System.currentTimeMillis();
        boolean current = lockout.getStartTime() <= now && now < lockout.getEndTime();
        if (!current && !(skipUpcoming && lockout.getStartTime() > now)) {
            return false;
        }
        if (lockout.getRepeat() && lockout.getType() != Lockout.TYPE_USAGE_BASED) {
            lockout.generateFreshStartAndEndTimes(true);
        } else if (current) {
            lockout.setEndTime(now, false);
        } else {
            lockout.setEnabled(false);
        }
        return true;
    }

    /**
     * The same for a usage rule's enforcement window.
     */
    public static boolean endUsageRuleEarly(UsageRule rule, boolean skipUpcoming) {
        long now = System.currentTimeMillis();
        boolean current = rule.getStartTime() <= now && now < rule.getEndTime();
        if (!current && !(skipUpcoming && rule.getStartTime() > now)) {
            return false;
        }
        if (rule.getRepeat()) {
            rule.generateFreshStartAndEndTimes(true);
        } else if (current) {
            rule.setEndTime(now, false);
        } else {
            rule.setEnabled(false);
        }
        return true;
    }

    /**
     * Repeating lockouts whose occurrence is over (or was never set) get their next one; disabled
     * ones only with includeDisabled. Returns whether any changed.
     */
    public static boolean updateAllLockoutTimes(List<Lockout> lockouts, boolean includeDisabled) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Lockout lockout : lockouts) {
            if ((lockout.isEnabled() || includeDisabled) && lockout.getRepeat()
                    && lockout.getType() != Lockout.TYPE_USAGE_BASED && lockout.getEndTime() <= now) {
                // The occurrence after the one that just ended; one long past is set again from now.
                lockout.generateFreshStartAndEndTimes(true);
                if (lockout.getEndTime() <= now) {
                    lockout.generateFreshStartAndEndTimes(false);
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The same for the enforcement windows of enabled repeating usage rules.
     */
    public static boolean updateUsageRuleTimes(List<UsageRule> rules) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (UsageRule rule : rules) {
            if (rule.isEnabled() && rule.getRepeat() && rule.getEndTime() <= now) {
                rule.generateFreshStartAndEndTimes(true);
                if (rule.getEndTime() <= now) {
                    rule.generateFreshStartAndEndTimes(false);
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * After the clock jumped by timeDifferenceMs, lockouts not over before the jump keep their
     * remaining time: repeating ones get the occurrence of their clock times from the new now, the
     * others are moved by the jump.
     */
    public static boolean adjustLockoutTimesAfterTimeChange(List<Lockout> lockouts, long timeDifferenceMs) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Lockout lockout : lockouts) {
            if (lockout.getEndTime() > now - timeDifferenceMs) {
                if (lockout.getRepeat() && lockout.getType() != Lockout.TYPE_USAGE_BASED) {
                    lockout.generateFreshStartAndEndTimes(false);
                } else {
                    long endTime = lockout.getEndTime() + timeDifferenceMs;
                    lockout.setStartTime(lockout.getStartTime() + timeDifferenceMs, false);
                    lockout.setEndTime(endTime, false);
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The same for usage rules' enforcement windows.
     */
    public static boolean adjustUsageRuleTimesAfterTimeChange(List<UsageRule> rules, long timeDifferenceMs) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (UsageRule rule : rules) {
            if (rule.getEndTime() > now - timeDifferenceMs) {
                if (rule.getRepeat()) {
                    rule.generateFreshStartAndEndTimes(false);
                } else {
                    long endTime = rule.getEndTime() + timeDifferenceMs;
                    rule.setStartTime(rule.getStartTime() + timeDifferenceMs, false);
                    rule.setEndTime(endTime, false);
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * After a time zone change, lockouts set by clock times and dates get those times in the new
     * zone; lockouts set by a length (one-time duration, usage-based) keep their moments.
     */
    public static boolean adjustLockoutTimesAfterTimezoneChange(List<Lockout> lockouts, List<UsageRule> rules, long timeDifferenceMs) {
        boolean changed = false;
        for (Lockout lockout : lockouts) {
            if (lockout.getType() != Lockout.TYPE_ONE_TIME_DURATION && lockout.getType() != Lockout.TYPE_USAGE_BASED
                    && lockout.getEndTime() > System.currentTimeMillis()) {
                lockout.generateFreshStartAndEndTimes(false);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Usage rules are set by clock times, so each enabled one gets its window in the new zone.
     */
    public static boolean adjustUsageRuleTimesAfterTimezoneChange(List<UsageRule> rules, long timeDifferenceMs) {
        boolean changed = false;
        for (UsageRule rule : rules) {
            if (rule.isEnabled()) {
                rule.generateFreshStartAndEndTimes(false);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The rule's limit was reached: its lockout runs from now for the rule's lock duration.
     */
    public static void enableUsageLockout(UsageRule rule, Lockout lockout) {
        long now = System.currentTimeMillis();
        lockout.setStartTime(now, false);
        lockout.setEndTime(now + rule.getDurationToLockMin() * DateUtils.MINUTE_IN_MILLIS, false);
        lockout.setEnabled(true);
    }

    /**
     * Every lockout set by clock times and every rule gets its times again from now.
     */
    public static void resetLockoutAndUsageRuleTimes(List<Lockout> lockouts, List<UsageRule> rules) {
        for (Lockout lockout : lockouts) {
            if (lockout.getType() != Lockout.TYPE_USAGE_BASED) {
                lockout.generateFreshStartAndEndTimes(false);
            }
        }
        for (UsageRule rule : rules) {
            rule.generateFreshStartAndEndTimes(false);
        }
    }

    /**
     * Applies the list edits that were held back while a change was prevented: each flagged list
     * of a lockout or rule takes the saved list of its name (or stays as it is when that list is
     * gone) once no lockout, rule, scheduled start or daily window prevents the change. With the
     * prohibited-changes password given this visit and allowed, nothing prevents it. Returns 0
     * for no change, 1 for lockouts, 2 for rules, 3 for both.
     */
    public static int updatePendingLists(Context context, List<Lockout> lockouts, List<UsageRule> rules,
                                         List<AppList> appLists, List<WebsiteList> websiteLists,
                                         List<LockoutLocationList> locationLists, boolean dailyLocking,
                                         boolean usageBasedLockoutsEnabled, boolean preventDuringUsage,
                                         boolean preventScheduled, int minutesPrior, boolean preventDuringTime,
                                         int startHour, int startMinute, int endHour, int endMinute,
                                         boolean allowWithPassword) {
        boolean unlocked = allowWithPassword && isLockoutsDisabled;
        boolean inWindow = preventDuringTime && isNowInDailyWindow(startHour, startMinute, endHour, endMinute);
        boolean lockoutsChanged = false;
        boolean rulesChanged = false;
        for (Lockout lockout : lockouts) {
            if (!(lockout.getUpdateAppListToBlock() || lockout.getUpdateAppListToAllow()
                    || lockout.getUpdateWebsiteListToBlock() || lockout.getUpdateWebsiteListToAllow()
                    || lockout.getUpdateLocationListToBlock() || lockout.getUpdateLocationListToAllow())) {
                continue;
            }
            int ruleIndex = lockout.getUsageRuleUUID() == null ? -1 : rules.indexOf(new UsageRule(lockout.getUsageRuleUUID()));
            boolean ruleInEffect = ruleIndex != -1 && usageBasedLockoutsEnabled && preventDuringUsage && isRuleActive(rules.get(ruleIndex));
            if (!unlocked && (inWindow || ruleInEffect || isLockoutActive(lockout, dailyLocking)
                    || (preventScheduled && lockout.isEnabled() && startsWithin(lockout.getStartTime(), minutesPrior)))) {
                continue;
            }
            if (lockout.getUpdateAppListToBlock()) {
                lockout.setAppListToBlock(savedList(appLists, new AppList(lockout.getAppListToBlock().getName(), new ArrayList<>()), lockout.getAppListToBlock()));
            }
            if (lockout.getUpdateAppListToAllow()) {
                lockout.setAppListToAllow(savedList(appLists, new AppList(lockout.getAppListToAllow().getName(), new ArrayList<>()), lockout.getAppListToAllow()));
            }
            if (lockout.getUpdateWebsiteListToBlock()) {
                lockout.setWebsiteListToBlock(savedList(websiteLists, new WebsiteList(lockout.getWebsiteListToBlock().getName(), new ArrayList<>()), lockout.getWebsiteListToBlock()));
            }
            if (lockout.getUpdateWebsiteListToAllow()) {
                lockout.setWebsiteListToAllow(savedList(websiteLists, new WebsiteList(lockout.getWebsiteListToAllow().getName(), new ArrayList<>()), lockout.getWebsiteListToAllow()));
            }
            if (lockout.getUpdateLocationListToBlock()) {
                lockout.setLocationListToBlock(savedList(locationLists, new LockoutLocationList(lockout.getLocationListToBlock().getName(), new ArrayList<>()), lockout.getLocationListToBlock()));
            }
            if (lockout.getUpdateLocationListToAllow()) {
                lockout.setLocationListToAllow(savedList(locationLists, new LockoutLocationList(lockout.getLocationListToAllow().getName(), new ArrayList<>()), lockout.getLocationListToAllow()));
            }
            lockoutsChanged = true;
        }
        for (UsageRule rule : rules) {
            if (!(rule.getUpdateAppListToMonitorScreenOn() || rule.getUpdateAppListToMonitorLaunches())
                    || (!unlocked && (inWindow || (usageBasedLockoutsEnabled && preventDuringUsage && isRuleActive(rule))
                    || (preventScheduled && rule.isEnabled() && startsWithin(rule.getStartTime(), minutesPrior))))) {
                continue;
            }
            if (rule.getUpdateAppListToMonitorScreenOn()) {
                rule.setAppListToMonitorScreenOn(savedList(appLists, new AppList(rule.getAppListToMonitorScreenOn().getName(), new ArrayList<>()), rule.getAppListToMonitorScreenOn()));
            }
            if (rule.getUpdateAppListToMonitorLaunches()) {
                rule.setAppListToMonitorLaunches(savedList(appLists, new AppList(rule.getAppListToMonitorLaunches().getName(), new ArrayList<>()), rule.getAppListToMonitorLaunches()));
            }
            rulesChanged = true;
        }
        return (lockoutsChanged ? 1 : 0) + (rulesChanged ? 2 : 0);
    }

    /**
     * True for a debuggable build of the app, where a debugger can fake the purchase answers; a
     * paid exit ends no lockout there.
     */
    public static boolean isBlocked(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }


    /**
     * The app's label, or the package name when it is not installed.
     */
    public static String getAppName(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    private static <T> T savedList(List<T> savedLists, T named, T current) {
        int index = savedLists.indexOf(named);
        return index == -1 ? current : savedLists.get(index);
    }

    private static boolean startsWithin(long startTime, int minutes) {
        long untilStart = startTime - System.currentTimeMillis();
        return untilStart > 0 && untilStart <= minutes * DateUtils.MINUTE_IN_MILLIS;
    }

    //--options: dialogs--
    public static void showHelpDialog(DialogHostActivity host, int id) {
        host.showDialog(InfoDialog.newInstance(id), "LockMeOut.InfoDialog" + id);
    }

    public static void showMessageDialog(DialogHostActivity host, int id) {
        host.showDialog(WarningDialogFragment.newInstance(id, 0, false, false, false, false, 0), "LockMeOut.WarningDialog" + id);
    }

    /**
     * Opens the app chooser for one app list type (3 = apps excluded from monitoring).
     */
    public static void showNotice(DialogHostActivity host, int listType) {
        host.showDialog(ChooseAppsDialog.newInstance(listType, null), "LockMeOut.ChooseAppsDialog" + listType);
    }

    /**
     * Sets or changes a password: 1 = entry password, 2 = prohibited-changes password.
     */
    public static void showSetPasswordDialog(DialogHostActivity host, int id) {
        host.showDialog(ChangePasswordDialog.newInstance(id), "LockMeOut.ChangePasswordDialog" + id);
    }

    public static void showPasswordPrompt(DialogHostActivity host, int id) {
        host.showDialog(PasswordDialog.newInstance(id), "LockMeOut.EnterPasswordDialog" + id);
    }

    public static void showTimePicker(DialogHostActivity host, int id, int hourOfDay, int minute, boolean is24HourView) {
        host.showDialog(TimePickerDialogFragment.newInstance(id, hourOfDay, minute, is24HourView), "LockMeOut.TimePickerDialog" + id);
    }

    public static void showNumberPicker(DialogHostActivity host, int id, int value) {
        host.showDialog(NumberPickerDialog.newInstance(id, value), "LockMeOut.NumberPickerDialog" + id);
    }

    /**
     * Offers the month and year subscriptions and the permanent unlock with their prices and free
     * trials. When billing did not describe all three, the dialog gets empty lists and says that
     * billing is not available.
     */
    public static void showProductDialog(Context context, DialogHostActivity host, List<ProductDetails> productDetailsList) {
        String[] productIds = {"subscription_1_month_20210116", "subscription_1_year_20210612", "buy_unlock"};
        ArrayList<String> prices = new ArrayList<>();
        ArrayList<String> freeTrials = new ArrayList<>();
        for (String productId : productIds) {
            for (ProductDetails details : productDetailsList) {
                if (!details.getProductId().equals(productId))
                    continue;
                ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = details.getOneTimePurchaseOfferDetails();
                List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                if (oneTimeOffer != null) {
                    prices.add(formatPrice(oneTimeOffer.getPriceAmountMicros(), oneTimeOffer.getPriceCurrencyCode()));
                } else if (offers != null && !offers.isEmpty()) {
                    List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
                    if (phases.isEmpty())
                        continue;
                    prices.add(phases.get(phases.size() - 1).getFormattedPrice());
                    ProductDetails.PricingPhase firstPhase = phases.get(0);
                    freeTrials.add(phases.size() > 1 && firstPhase.getPriceAmountMicros() == 0
                            ? context.getString(R.string.free_trial, formatBillingPeriod(context, firstPhase.getBillingPeriod())) : "");
                }
                break;
            }
        }
        if (prices.size() < productIds.length) {
            prices.clear();
            freeTrials.clear();
        }
        host.showDialog(UpgradeDialog.newInstance(prices, freeTrials), "LockMeOut.UpgradeDialog");
    }

    /**
     * An ISO 8601 billing period such as "P1W" or "P3D" in words.
     */
    private static String formatBillingPeriod(Context context, String period) {
        Matcher matcher = Pattern.compile("P(\\d+)([DWMY])").matcher(period);
        if (!matcher.matches())
            return period;
        int count = Integer.parseInt(matcher.group(1));
        int plural;
        switch (matcher.group(2)) {
            case "D":
                plural = R.plurals.period_days;
                break;
            case "W":
                plural = R.plurals.period_weeks;
                break;
            case "M":
                plural = R.plurals.period_months;
                break;
            default:
                plural = R.plurals.period_years;
        }
        return context.getResources().getQuantityString(plural, count, count);
    }

    public static void showSnackbar(Context context, View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    //--options: text--
    public static boolean isRtlLayout() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Sets the view's text to the template with clickablePart put in for its one argument, and makes
     * that part clickable. With emphasize the part is also bold.
     */
    public static void setClickableText(TextView view, String template, String clickablePart, ClickableSpan span, boolean emphasize) {
        setClickableParts(view, String.format(template, clickablePart), new String[]{clickablePart}, new ClickableSpan[]{span}, emphasize);
    }

    /**
     * As setClickableText, with two arguments, each clickable on its own.
     */
    public static void setClickableTextPair(TextView view, String template, String part1, ClickableSpan span1, String part2, ClickableSpan span2, boolean emphasize) {
        setClickableParts(view, String.format(template, part1, part2), new String[]{part1, part2}, new ClickableSpan[]{span1, span2}, emphasize);
    }

    /**
     * The text with three parts made clickable where they first occur (after the previous one).
     */
    public static void setClickableLinks(TextView view, String text, String link1, ClickableSpan span1, String link2, ClickableSpan span2, String link3, ClickableSpan span3, boolean emphasize) {
        setClickableParts(view, text, new String[]{link1, link2, link3}, new ClickableSpan[]{span1, span2, span3}, emphasize);
    }

    private static void setClickableParts(TextView view, String text, String[] parts, ClickableSpan[] spans, boolean emphasize) {
        SpannableString spannable = new SpannableString(text);
        int from = 0;
        for (int i = 0; i < parts.length; i++) {
            int start = text.indexOf(parts[i], from);
            if (start < 0)
                continue;
            int end = start + parts[i].length();
            spannable.setSpan(spans[i], start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (emphasize)
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = end;
        }
        view.setText(spannable);
        view.setMovementMethod(LongPressLinkMovementMethod.getInstance());
    }

    /**
     * A price given in millionths of the currency unit, in the currency's own format.
     */
    public static String formatPrice(long priceAmountMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        try {
            format.setCurrency(Currency.getInstance(currencyCode));
        } catch (IllegalArgumentException | NullPointerException e) {
            format = NumberFormat.getNumberInstance();
            format.setMinimumFractionDigits(2);
        }
        return format.format(priceAmountMicros / 1000000.0);
    }

    /**
     * The name an activity writes preferences under (its log tag).
     */
    public static String getActivityName(Activity activity) {
        return "LockMeOut." + activity.getClass().getSimpleName();
    }

    //--options: system--
    public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            logError("LockMeOut.Utils", "Could not start activity for result: " + e.getMessage());
        }
    }

    public static void openAccessibilitySettings(Activity activity, int requestCode) {
        startActivityForResultSafely(activity, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), requestCode);
    }

    public static void openNotificationListenerSettings(Activity activity, int requestCode) {
        startActivityForResultSafely(activity, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), requestCode);
    }

    /**
     * Opens the url in a browser, in the given browser app when browserPackage is not null.
     */
    public static void openUrl(Context context, String url, String browserPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (browserPackage != null)
            intent.setPackage(browserPackage);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(context, intent);
    }

    /**
     * True when one of this app's accessibility services is switched on in the system settings.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServices == null)
            return false;
        for (String service : enabledServices.split(":")) {
            if (service.startsWith(context.getPackageName() + "/"))
                return true;
        }
        return false;
    }

    /**
     * Notification channels, and with them the notification access the app asks for, came with
     * Android 8.
     */
    public static boolean supportsNotificationChannels(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Password entry is refused while a debugger is attached to the app, since the debugger could
     * read or alter the check.
     */
    public static boolean isFeatureDisabled(Context context) {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    /**
     * The first saved list holding exactly these apps, in any order, or null.
     */
    public static AppList findMatchingAppList(List<AppListItem> apps, List<AppList> appLists) {
        for (AppList appList : appLists) {
            if (appList.getListApps().size() == apps.size() && appList.getListApps().containsAll(apps))
                return appList;
        }
        return null;
    }

    //--options: prevent changes--

    /**
     * Why a change that loosens this lockout is refused now: 0 = it is not, 1 = the lockout is in
     * effect, 2 = a scheduled lockout starts within minutesPrior minutes (with preventScheduled),
     * 3 = now is within the daily window of preventDuringTime. The prohibited-changes password,
     * once entered in this visit, lets every change through while allowWithPassword.
     */
    public static int getChangeDeniedReason(Lockout lockout, boolean dailyLocking, boolean checkActive, boolean preventScheduled, int minutesPrior,
                                            boolean preventDuringTime, int startHour, int startMinute, int endHour, int endMinute,
                                            boolean allowWithPassword) {
        if (allowWithPassword && isLockoutsDisabled)
            return 0;
        long now = System.currentTimeMillis();
        if (lockout != null && checkActive && isLockoutActive(lockout, dailyLocking))
            return 1;
        if (lockout != null && preventScheduled && lockout.isEnabled() && dailyLocking && lockout.getType() != Lockout.TYPE_USAGE_BASED
                && lockout.getStartTime() > now && lockout.getStartTime() - now <= minutesPrior * 60000L)
            return 2;
        if (preventDuringTime && isNowInDailyWindow(startHour, startMinute, endHour, endMinute))
            return 3;
        return 0;
    }

    /**
     * As getChangeDeniedReason for a usage rule: 1 = it is being enforced (with
     * preventDuringUsage), 2 = its enforcement starts within minutesPrior minutes, 3 = the daily
     * window.
     */
    public static int getChangeDeniedReason(UsageRule rule, boolean usageBasedLockoutsEnabled, boolean preventDuringUsage, boolean preventScheduled,
                                            int minutesPrior, boolean preventDuringTime, int startHour, int startMinute, int endHour,
                                            int endMinute, boolean allowWithPassword) {
        if (allowWithPassword && isLockoutsDisabled)
            return 0;
        long now = System.currentTimeMillis();
        if (rule != null && usageBasedLockoutsEnabled && preventDuringUsage && isRuleActive(rule))
            return 1;
        if (rule != null && usageBasedLockoutsEnabled && preventScheduled && rule.isEnabled() && rule.getStartTime() > now
                && rule.getStartTime() - now <= minutesPrior * 60000L)
            return 2;
        if (preventDuringTime && isNowInDailyWindow(startHour, startMinute, endHour, endMinute))
            return 3;
        return 0;
    }

    /**
     * The message that says why a change was refused (reasons of getChangeDeniedReason).
     */
    private static String getChangeDeniedMessage(Context context, int reason, boolean isLockout) {
        if (reason == 1)
            return context.getString(isLockout ? R.string.change_denied_lockout_active : R.string.change_denied_rule_active);
        if (reason == 2)
            return context.getString(isLockout ? R.string.change_denied_lockout_soon : R.string.change_denied_rule_soon);
        PreferencesProvider.MultiProcessSharedPreferences prefs = new PreferencesProvider.MultiProcessSharedPreferences(context.getApplicationContext());
        return context.getString(R.string.change_denied_time_window,
                formatClockTime(context, prefs.getInt("preventChangesDuringTimeStartHour", 7), prefs.getInt("preventChangesDuringTimeStartMinute", 0)),
                formatClockTime(context, prefs.getInt("preventChangesDuringTimeEndHour", 23), prefs.getInt("preventChangesDuringTimeEndMinute", 0)));
    }

    private static boolean showChangeDenied(Context context, boolean showMessage, View view, String actionLabel, View.OnClickListener action,
                                            int reason, boolean isLockout) {
        if (reason != 0 && showMessage && view != null) {
            Snackbar snackbar = Snackbar.make(view, getChangeDeniedMessage(context, reason, isLockout), Snackbar.LENGTH_LONG);
            if (action != null && actionLabel != null)
                snackbar.setAction(actionLabel, action);
            snackbar.show();
        }
        return reason != 0;
    }

    /**
     * As isChangePreventedByLockout for any of the lockouts; lockouts in effect count only with
     * checkActiveLockouts. The daily window refuses changes with or without lockouts.
     */
    public static boolean isChangePreventedByLockouts(Context context, boolean showMessage, View view, String actionLabel, View.OnClickListener action,
                                                      List<Lockout> lockouts, boolean dailyLocking, boolean checkActiveLockouts,
                                                      boolean preventScheduled, int minutesPrior, boolean preventDuringTime, int startHour,
                                                      int startMinute, int endHour, int endMinute, boolean allowWithPassword) {
        int reason = 0;
        for (Lockout lockout : lockouts) {
            reason = getChangeDeniedReason(lockout, dailyLocking, checkActiveLockouts, preventScheduled, minutesPrior, false, 0, 0, 0, 0, allowWithPassword);
            if (reason != 0)
                break;
        }
        if (reason == 0)
            reason = getChangeDeniedReason((Lockout) null, dailyLocking, false, false, 0, preventDuringTime, startHour, startMinute,
                    endHour, endMinute, allowWithPassword);
        return showChangeDenied(context, showMessage, view, actionLabel, action, reason, true);
    }

    public static boolean isChangePreventedByUsageRules(Context context, boolean showMessage, View view, String actionLabel, View.OnClickListener action,
                                                        List<UsageRule> rules, boolean usageBasedLockoutsEnabled, boolean preventDuringUsage,
                                                        boolean preventScheduled, int minutesPrior, boolean preventDuringTime, int startHour,
                                                        int startMinute, int endHour, int endMinute, boolean allowWithPassword) {
        int reason = 0;
        for (UsageRule rule : rules) {
            reason = getChangeDeniedReason(rule, usageBasedLockoutsEnabled, preventDuringUsage, preventScheduled, minutesPrior, false, 0, 0, 0, 0, allowWithPassword);
            if (reason != 0)
                break;
        }
        if (reason == 0)
            reason = getChangeDeniedReason((UsageRule) null, false, false, false, 0, preventDuringTime, startHour, startMinute,
                    endHour, endMinute, allowWithPassword);
        return showChangeDenied(context, showMessage, view, actionLabel, action, reason, false);
    }

    /**
     * True while preventDuringTime is on and now is within the daily window (unless the
     * prohibited-changes password was entered in this visit); with showMessage a snackbar says so.
     */
    public static boolean isInDailyWindowWithMessage(Context context, boolean preventDuringTime, boolean showMessage, View view, String actionLabel,
                                                     View.OnClickListener action, int startHour, int startMinute, int endHour, int endMinute) {
        int reason = !isLockoutsDisabled && preventDuringTime && isNowInDailyWindow(startHour, startMinute, endHour, endMinute) ? 3 : 0;
        return showChangeDenied(context, showMessage, view, actionLabel, action, reason, true);
    }

    /**
     * Start of the daily window that now lies in, or else of the next one. A window whose end is
     * its start lasts the whole day.
     */
    public static long computeWindowStart(int startHour, int startMinute, int endHour, int endMinute) {
        long now = System.currentTimeMillis();
        long length = windowLengthMs(startHour, startMinute, endHour, endMinute);
        Calendar start = new GregorianCalendar();
        start.set(Calendar.HOUR_OF_DAY, startHour);
        start.set(Calendar.MINUTE, startMinute);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if (start.getTimeInMillis() > now) {
            start.add(Calendar.DAY_OF_YEAR, -1);
            if (now >= start.getTimeInMillis() + length)
                start.add(Calendar.DAY_OF_YEAR, 1);
        } else if (now >= start.getTimeInMillis() + length) {
            start.add(Calendar.DAY_OF_YEAR, 1);
        }
        return start.getTimeInMillis();
    }

    public static long computeWindowEnd(long windowStart, int startHour, int startMinute, int endHour, int endMinute) {
        return windowStart + windowLengthMs(startHour, startMinute, endHour, endMinute);
    }

    private static long windowLengthMs(int startHour, int startMinute, int endHour, int endMinute) {
        int minutes = ((endHour * 60 + endMinute) - (startHour * 60 + startMinute) + 1440) % 1440;
        return (minutes == 0 ? 1440 : minutes) * 60000L;
    }

    private static boolean isNowInDailyWindow(int startHour, int startMinute, int endHour, int endMinute) {
        return computeWindowStart(startHour, startMinute, endHour, endMinute) <= System.currentTimeMillis();
    }

    /**
     * The rule repeats on all seven days of the week.
     */
    public static boolean isRuleRepeatingEveryDay(UsageRule rule) {
        return rule.getRepeat() && rule.getDaysOfWeekToRepeat().containsAll(Arrays.asList(Calendar.SUNDAY, Calendar.MONDAY,
                Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY));
    }

    //--purchases--

    /**
     * Connects billing for one of the app's screens. The details of every product fill
     * productDetailsList; an owned unlock is acknowledged and stored as the unlock state
     * (isBillingUnlocked) unless a "c_check" purchase revokes it and clears "l"; a bought password reset is consumed, and once consumed that password is
     * cleared and a new one is asked for, as Options does.
     */
    public static BillingManager startBilling(final DialogHostActivity host, final List<ProductDetails> productDetailsList,
                                              final PreferencesProvider.MultiProcessSharedPreferences prefs,
                                              final PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor editor) {
        productDetailsList.clear();
        final Map<String, String> consumingProducts = new HashMap<>();
        // Whether an unlock was found, once the purchases have been answered; the details may come after them
        final Boolean[] unlockAnswer = new Boolean[1];
        final BillingManager[] billingManager = new BillingManager[1];
        billingManager[0] = new BillingManager(host, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                billingManager[0].queryProductDetails(getProducts("inapp"), getProducts("subs"));
                billingManager[0].queryPurchases();
            }

            @Override
            public void onProductDetailsResponse(List<ProductDetails> productDetails) {
                productDetailsList.addAll(productDetails);
                if (unlockAnswer[0] != null)
                    isBillingUnlocked(host, true, !productDetailsList.isEmpty(), unlockAnswer[0], prefs, editor);
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                boolean unlockFound = false, trialGone = false;
                for (Purchase purchase : purchases) {
                    String productId = purchase.getProducts().get(0);
                    if (Arrays.asList(ProductIds.UNLOCK_PRODUCT_IDS).contains(productId)) {
                        unlockFound = true;
                        if (!purchase.isAcknowledged())
                            billingManager[0].acknowledgePurchase(purchase.getPurchaseToken());
                    } else if (Arrays.asList(ProductIds.PASSWORD_RESET_PRODUCT_IDS).contains(productId)) {
                        consumingProducts.put(purchase.getPurchaseToken(), productId);
                        billingManager[0].consumeAsync(purchase.getPurchaseToken());
                    } else if (productId.equals("c_check")) {
                        trialGone = true;
                    }
                }
                if (trialGone) {
                    unlockFound = false;
                    editor.remove("l").commit();
                }
                unlockAnswer[0] = unlockFound;
                isBillingUnlocked(host, true, !productDetailsList.isEmpty(), unlockFound, prefs, editor);
            }

            @Override
            public void onConsumeFinished(String purchaseToken, int responseCode) {
                String productId = consumingProducts.remove(purchaseToken);
                if (productId == null || responseCode != BillingClient.BillingResponseCode.OK)
                    return;
                if (productId.startsWith("remove_entry_password")) {
                    isPurchasePending = true;
                    editor.putString("parola", "").commit();
                    showSetPasswordDialog(host, 1);
                } else {
                    if (!isFeatureDisabled(host))
                        isLockoutsDisabled = true;
                    editor.putString("parolaU", "").commit();
                    showSetPasswordDialog(host, 2);
                }
            }

            @Override
            public void onBillingError(int responseCode) {
                logError("LockMeOut.Utils", "Billing error, responseCode: " + responseCode);
            }
        });
        return billingManager[0];
    }

    private static List<QueryProductDetailsParams.Product> getProducts(String productType) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : ProductIds.getProductIds(productType))
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
        return products;
    }

    /**
     * Starts the purchase of a product that billing described; false when it did not (billing is not
     * connected or does not offer the product).
     */
    public static boolean startPurchaseFlow(BillingManager billingManager, List<ProductDetails> productDetailsList, String productId) {
        if (billingManager == null || billingManager.getBillingClientResponseCode() != BillingClient.BillingResponseCode.OK)
            return false;
        for (ProductDetails details : productDetailsList) {
            if (!details.getProductId().equals(productId))
                continue;
            BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
            if (BillingClient.ProductType.SUBS.equals(details.getProductType()))
                paramsBuilder.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
            List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
            paramsList.add(paramsBuilder.build());
            billingManager.initiatePurchaseFlow(paramsList);
            return true;
        }
        logWarning("LockMeOut.Utils", "No details of product " + productId + ", not purchasing");
        return false;
    }

    //--usage, boot and clock changes--

    /**
     * How far the wall clock was set since the last look: its difference from the time since boot
     * now, less the one stored in "clockDifferenceMS" (StartReceiver stores it at boot, with
     * "bootCount"). Without a stored difference for this boot it stores the current one and gives 0.
     */
    public static long getSystemTimeOffset(Context context, MultiProcessSharedPreferences prefs, MultiProcessSharedPreferencesEditor editor) {
        long clockDifference = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        if (!prefs.contains("clockDifferenceMS") || prefs.getInt("bootCount", -1) != getBootCount(context)) {
            editor.putLong("clockDifferenceMS", clockDifference).putInt("bootCount", getBootCount(context)).commit();
            return 0;
        }
        return clockDifference - prefs.getLong("clockDifferenceMS", 0);
    }

    /**
     * Adds the clock's jump to the stored "clockDifferenceMS", which then matches the clock again.
     */
    public static void saveTimeOffset(MultiProcessSharedPreferences prefs, MultiProcessSharedPreferencesEditor editor, long timeOffset) {
        editor.putLong("clockDifferenceMS", prefs.getLong("clockDifferenceMS", 0) + timeOffset).commit();
    }

    /**
     * How far a time zone change moved the clock: the offset of the zone stored in "timeZoneID"
     * less the current zone's, now. The current zone is stored; with none stored yet it gives 0.
     */
    public static long getTimeZoneOffset(MultiProcessSharedPreferences prefs, MultiProcessSharedPreferencesEditor editor) {
        String currentTimeZoneID = TimeZone.getDefault().getID();
        String oldTimeZoneID = prefs.getString("timeZoneID", currentTimeZoneID);
        if (!currentTimeZoneID.equals(prefs.getString("timeZoneID", null)))
            editor.putString("timeZoneID", currentTimeZoneID).commit();
        long now = System.currentTimeMillis();
        return TimeZone.getTimeZone(oldTimeZoneID).getOffset(now) - TimeZone.getTimeZone(currentTimeZoneID).getOffset(now);
    }

    /**
     * After the clock was set by timeOffset, the last lockout time of each listed rule moves with
     * it. Returns whether any moved.
     */
    public static boolean updateUsageRuleLastLocked(List<UsageRule> rules, List<UsageRuleServiceOnlyProperties> properties, long timeOffset) {
        boolean changed = false;
        for (UsageRuleServiceOnlyProperties property : properties) {
            if (property.getTimeLastLocked() > 0 && rules.contains(new UsageRule(property.getUsageRuleUUID()))) {
                property.setTimeLastLocked(property.getTimeLastLocked() + timeOffset);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The device's boot count (Settings.Global.BOOT_COUNT), or -1 where it has none.
     */
    public static int getBootCount(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    /**
     * The check the licence-dependent migrations make: the stored unlock "u" is this
     * installation's code, and the four integrity checks all hold (they add up to 8), so this is
     * the released app as installed from the store.
     */
    public static boolean isTamperCheckPassed(Context context) {
        MultiProcessSharedPreferences prefs = new MultiProcessSharedPreferences(context.getApplicationContext());
        return IabService.verifyUnlockCode(context, prefs.getString("u", ""))
                && firstIntegrityCheck(context) + secondIntegrityCheck(context) + thirdIntegrityCheck(context) + fourthIntegrityCheck(context) == 8;
    }

    /**
     * Applies the held-back list changes of the lockouts and usage rules (updatePendingLists) with
     * the saved lists and the change-prevention options. Returns whether any changed.
     */
    public static boolean updateAppLists(Context context, List<Lockout> lockouts, List<UsageRule> rules) {
        MultiProcessSharedPreferences prefs = new MultiProcessSharedPreferences(context.getApplicationContext());
        Gson gson = new Gson();
        List<AppList> appLists = gson.fromJson(prefs.getString("jsonListAppLists", ""), new TypeToken<List<AppList>>() { }.getType());
        List<WebsiteList> websiteLists = gson.fromJson(prefs.getString("jsonListWebsiteLists", ""), new TypeToken<List<WebsiteList>>() { }.getType());
        List<LockoutLocationList> locationLists = gson.fromJson(prefs.getString("jsonListLocationLists", ""), new TypeToken<List<LockoutLocationList>>() { }.getType());
        return updatePendingLists(context, lockouts, rules, appLists == null ? new ArrayList<>() : appLists,
                websiteLists == null ? new ArrayList<>() : websiteLists, locationLists == null ? new ArrayList<>() : locationLists,
                prefs.getBoolean("dailyLocking", true), prefs.getBoolean("usageBasedLockoutsEnabled", true),
                prefs.getBoolean("preventChangesDuringUsageEnforcement", true), prefs.getBoolean("preventChangesScheduled", true),
                prefs.getInt("preventChangesScheduledMinutesPrior", 30), prefs.getBoolean("preventChangesDuringTime", false),
                prefs.getInt("preventChangesDuringTimeStartHour", 7), prefs.getInt("preventChangesDuringTimeStartMinute", 0),
                prefs.getInt("preventChangesDuringTimeEndHour", 23), prefs.getInt("preventChangesDuringTimeEndMinute", 0),
                prefs.getBoolean("allowProhibitedChangesWithPassword", false) && !prefs.getString("parolaU", "").isEmpty()) != 0;
    }

    //--weekday and repeating screens--

    /**
     * Sets the lockout alarm (scheduleLockoutAlarm) for the stored lockouts with this one in its
     * new state in place of its stored copy.
     */
    public static void scheduleLockout(Context context, Lockout lockout) {
        MultiProcessSharedPreferences prefs = new MultiProcessSharedPreferences(context);
        List<Lockout> lockouts = new Gson().fromJson(prefs.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() { }.getType());
        if (lockouts == null)
            lockouts = new ArrayList<>();
        lockouts.remove(lockout);
        lockouts.add(lockout);
        scheduleLockoutAlarm(context, lockouts, prefs.getBoolean("dailyLocking", true));
    }

    /**
     * Says on a snackbar when the lockout that was just set starts and ends.
     */
    public static void showLockoutSnackbar(Activity activity, View view, Lockout lockout) {
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        showSnackbar(activity, view, activity.getString(R.string.snackbar_lockout_set,
                DateUtils.formatDateTime(activity, lockout.getStartTime(), flags),
                DateUtils.formatDateTime(activity, lockout.getEndTime(), flags)));
    }

    //--locations--

    /**
     * True when the fix is stamped later than now; false for null.
     */
    public static boolean isAndroidLocationInFuture(android.location.Location location) {
        return location != null && location.getTime() > System.currentTimeMillis();
    }
}
