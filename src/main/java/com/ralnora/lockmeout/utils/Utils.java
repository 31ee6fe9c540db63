package com.ralnora.lockmeout.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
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
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.services.IabService;
import com.ralnora.lockmeout.ui.DialogHostActivity;
import com.ralnora.lockmeout.ui.dialogs.ChangePasswordDialog;
import com.ralnora.lockmeout.ui.dialogs.ChooseAppsDialog;
import com.ralnora.lockmeout.ui.dialogs.InfoDialog;
import com.ralnora.lockmeout.ui.dialogs.NumberPickerDialog;
import com.ralnora.lockmeout.ui.dialogs.PasswordDialog;
import com.ralnora.lockmeout.ui.dialogs.TimePickerDialog2;
import com.ralnora.lockmeout.ui.dialogs.UpgradeDialog;
import com.ralnora.lockmeout.ui.dialogs.WarningDialogFragment;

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

    //--options: visit flags--
    /**
     * True while OptionsActivity is started.
     */
    public static boolean isDebugLogging;
    /**
     * True while PaidExitActivity is started.
     */
    public static boolean isTrialActive;
    /**
     * True while SettingsActivity, EditLockoutActivity and UsageStatisticsActivity, in that order,
     * are started. Leaving one of the app's screens for another keeps the passwords entered in this
     * visit.
     */
    public static boolean isFreeVersion, isMapsSupported, isPremiumUnlocked;
    /**
     * The entry password ("parola") was entered in this visit.
     */
    public static boolean isPurchasePending;
    /**
     * The prohibited-changes password ("parolaU") was entered in this visit, so prohibited changes
     * are let through while the password is allowed to unlock them.
     */
    public static boolean isLockoutsDisabled;
    /**
     * Further grants of this visit; they end with the two above when the app's screens are left.
     */
    public static boolean isClockLockoutsIgnored, isUsageRulesDisabled;

    //--options: dialogs--
    public static void showHelpDialog(DialogHostActivity host, int id) {
        host.showDialog2(InfoDialog.newInstance(id), "LockMeOut.InfoDialog" + id);
    }

    public static void showMessageDialog(DialogHostActivity host, int id) {
        host.showDialog2(WarningDialogFragment.newInstance(id, 0, false, false, false, false, 0), "LockMeOut.WarningDialog" + id);
    }

    /**
     * Opens the app chooser for one app list type (3 = apps excluded from monitoring).
     */
    public static void showNotice(DialogHostActivity host, int listType) {
        host.showDialog2(ChooseAppsDialog.newInstance(listType, null), "LockMeOut.ChooseAppsDialog" + listType);
    }

    /**
     * Sets or changes a password: 1 = entry password, 2 = prohibited-changes password.
     */
    public static void showSetPasswordDialog(DialogHostActivity host, int id) {
        host.showDialog2(ChangePasswordDialog.newInstance(id), "LockMeOut.ChangePasswordDialog" + id);
    }

    public static void showPasswordPrompt(DialogHostActivity host, int id) {
        host.showDialog2(PasswordDialog.newInstance(id), "LockMeOut.EnterPasswordDialog" + id);
    }

    public static void showTimePicker(DialogHostActivity host, int id, int hourOfDay, int minute, boolean is24HourView) {
        host.showDialog2(TimePickerDialog2.newInstance(id, hourOfDay, minute, is24HourView), "LockMeOut.TimePickerDialog" + id);
    }

    public static void showNumberPicker(DialogHostActivity host, int id, int value) {
        host.showDialog2(NumberPickerDialog.newInstance(id, value), "LockMeOut.NumberPickerDialog" + id);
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
        host.showDialog2(UpgradeDialog.newInstance(prices, freeTrials), "LockMeOut.UpgradeDialog");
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
        view.setMovementMethod(LongPressLinkMovementMethod.getInstance2());
    }

    /**
     * Whole units of the duration, largest first, with only the units asked for (a larger unit left
     * out is counted in the next one). Zero units are left out; a zero duration shows as 0 of the
     * smallest unit. Seconds show with showSeconds, or with exactSeconds when the duration has any.
     */
    public static String formatDuration(Context context, boolean showDays, boolean showSeconds, boolean showHours, boolean showMinutes,
                                        boolean exactSeconds, long durationMs) {
        long seconds = Math.max(0, durationMs) / 1000;
        boolean withSeconds = showSeconds || (exactSeconds && seconds % 60 != 0);
        long[] amounts = new long[4];
        boolean[] used = {showDays, showHours, showMinutes, withSeconds};
        long[] unitSeconds = {86400, 3600, 60, 1};
        int[] formats = {R.string.duration_days, R.string.duration_hours, R.string.duration_minutes, R.string.duration_seconds};
        long rest = withSeconds ? seconds : seconds / 60 * 60;
        for (int i = 0; i < 4; i++) {
            if (used[i]) {
                amounts[i] = rest / unitSeconds[i];
                rest -= amounts[i] * unitSeconds[i];
            }
        }
        List<String> text = new ArrayList<>();
        int smallest = 0;
        for (int i = 0; i < 4; i++) {
            if (used[i]) {
                smallest = i;
                if (amounts[i] > 0)
                    text.add(context.getString(formats[i], amounts[i]));
            }
        }
        if (text.isEmpty())
            text.add(context.getString(formats[smallest], 0L));
        return TextUtils.join(" ", text);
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

    public static boolean isNotificationListenerEnabled(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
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
     * The first saved list holding exactly these apps, in any order, or null.
     */
    public static AppList findMatchingAppList(List<AppListItem> apps, List<AppList> appLists) {
        for (AppList appList : appLists) {
            if (appList.getListApps().size() == apps.size() && appList.getListApps().containsAll(apps))
                return appList;
        }
        return null;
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
                editor.putString("u", unlockCode).putLong("l", System.currentTimeMillis()).commit2();
                return true;
            }
            if (prefs.contains("u") || prefs.contains("l"))
                editor.remove("u").remove("l").commit2();
            return false;
        }
        return prefs.contains("u") && IabService.verifyUnlockCode(context, prefs.getString("u", ""));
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

    public static boolean isChangePreventedByUsageRule(Context context, boolean showMessage, View view, String actionLabel, View.OnClickListener action,
                                                       UsageRule rule, boolean usageBasedLockoutsEnabled, boolean preventDuringUsage,
                                                       boolean preventScheduled, int minutesPrior, boolean preventDuringTime, int startHour,
                                                       int startMinute, int endHour, int endMinute, boolean allowWithPassword) {
        int reason = getChangeDeniedReason(rule, usageBasedLockoutsEnabled, preventDuringUsage, preventScheduled, minutesPrior,
                preventDuringTime, startHour, startMinute, endHour, endMinute, allowWithPassword);
        return showChangeDenied(context, showMessage, view, actionLabel, action, reason, false);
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
     * (isBillingUnlocked); a bought password reset is consumed, and once consumed that password is
     * cleared and a new one is asked for, as Options does.
     */
    public static BillingManager startBilling(final DialogHostActivity host, final List<ProductDetails> productDetailsList,
                                              final PreferencesProvider.MultiProcessSharedPreferences prefs,
                                              final PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor editor) {
        productDetailsList.clear();
        final Map<String, String> consumingProducts = new HashMap<>();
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
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                boolean unlockFound = false;
                for (Purchase purchase : purchases) {
                    String productId = purchase.getProducts().get(0);
                    if (Arrays.asList(ProductIds.UNLOCK_PRODUCT_IDS).contains(productId)) {
                        unlockFound = true;
                        if (!purchase.isAcknowledged())
                            billingManager[0].acknowledgePurchase(purchase.getPurchaseToken());
                    } else if (Arrays.asList(ProductIds.PASSWORD_RESET_PRODUCT_IDS).contains(productId)) {
                        consumingProducts.put(purchase.getPurchaseToken(), productId);
                        billingManager[0].consumeAsync(purchase.getPurchaseToken());
                    }
                }
                isBillingUnlocked(host, true, !productDetailsList.isEmpty(), unlockFound, prefs, editor);
            }

            @Override
            public void onConsumeFinished(String purchaseToken, int responseCode) {
                String productId = consumingProducts.remove(purchaseToken);
                if (productId == null || responseCode != BillingClient.BillingResponseCode.OK)
                    return;
                if (productId.startsWith("remove_entry_password")) {
                    isPurchasePending = true;
                    editor.putString("parola", "").commit2();
                    showSetPasswordDialog(host, 1);
                } else {
                    if (!isFeatureDisabled(host))
                        isLockoutsDisabled = true;
                    editor.putString("parolaU", "").commit2();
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
}
