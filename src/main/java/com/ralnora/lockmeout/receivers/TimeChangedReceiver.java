/*
 * Reacts to system clock and time zone change broadcasts by shifting stored lockout and usage-rule
 * times, but only while MonitorService isn't running. It loads three JSON lists from multi-process
 * preferences, gets an offset from Utils, lets Utils adjust the lists in place, and writes back
 * only the lists reported as changed. Clock changes under 500 ms and zero time-zone offsets end
 * the work early. Afterwards, if lockouts changed or the offset is negative, it either schedules
 * the lockout alarm or starts MonitorService in the foreground to enforce active lockouts.
 */
package com.ralnora.lockmeout.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.models.UsageRuleServiceOnlyProperties;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscribes to ACTION_TIME_CHANGED and ACTION_TIMEZONE_CHANGED intents in order to adjust
 * lockouts, usage rules, and usage rule last locked times.
 */
public class TimeChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts are dropped without any preference access when the intent or its action is
        // missing.
        if (intent == null) {
            Utils.logWarning("LockMeOut.TimeChangedReceiver", "Null intent!");
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            Utils.logError("LockMeOut.TimeChangedReceiver", "Null intent action!");
            return;
        }

        Utils.logDebug("LockMeOut.TimeChangedReceiver", "Receiving " + action + " intent");

        // If the service is running, it handles the time change itself
        if (Utils.isServiceRunning(context, MonitorService.class)) {
            Utils.logDebug("LockMeOut.TimeChangedReceiver",
                    "Ignoring intent because MonitorService is running and will have received the " +
                            "time change quicker");
            return;
        }

        // One editor, tagged with this receiver's name, is shared by the offset helpers and all
        // the write-backs below.
        PreferencesProvider.MultiProcessSharedPreferences prefs = new PreferencesProvider
                .MultiProcessSharedPreferences(context.getApplicationContext());
        PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor editor = prefs.createEditor
                ("LockMeOut.TimeChangedReceiver");

        // A missing or empty stored value can deserialize to null, so each list falls back to an
        // empty one and the Utils helpers and later serialization always get a list.
        List<Lockout> lockouts = new Gson().fromJson(prefs.getString("lockoutPeriods", ""),
                new TypeToken<List<Lockout>>() {}.getType());
        if (lockouts == null)
            lockouts = new ArrayList<>();

        List<UsageRule> usageRules = new Gson().fromJson(prefs.getString("listUsageRules",
                ""), new TypeToken<List<UsageRule>>() {}.getType());
        if (usageRules == null)
            usageRules = new ArrayList<>();

        List<UsageRuleServiceOnlyProperties> usageRuleServicePropertiesList = new Gson()
                .fromJson(prefs.getString("listUsageRuleServiceSetProperties", ""), new
                        TypeToken<List<UsageRuleServiceOnlyProperties>>() {
                        }.getType());
        if (usageRuleServicePropertiesList == null)
            usageRuleServicePropertiesList = new ArrayList<>();

        boolean anyLockoutsUpdated = false;
        boolean anyUsageRulesUpdated = false;
        // For any action other than the two handled below, the offset stays 0 and both flags stay
        // false, so nothing is written and no alarm or service is touched.
        long timeOffset = 0L;

        if (action.equals(Intent.ACTION_TIME_CHANGED)) {
            Utils.logDebug("LockMeOut.TimeChangedReceiver", "ACTION_TIME_CHANGED");

            timeOffset = Utils.getSystemTimeOffset(context, prefs, editor);

            // Ignore time changes smaller than 500ms
            if (Math.abs(timeOffset) < 500) {
                // Example: an offset of -300 ms returns here before saveTimeOffset, while -600 ms
                // is saved and applied.
                Utils.logDebug("LockMeOut.TimeChangedReceiver", "Time change less than 500ms, " +
                        "ignoring: " + timeOffset + "ms");
                return;
            }

            Utils.saveTimeOffset(prefs, editor, timeOffset);

            // The adjust helpers mutate the lists in place and return whether anything changed,
            // which decides the write-backs at the end.
            anyLockoutsUpdated = Utils.adjustLockoutTimesAfterTimeChange(lockouts, timeOffset);
            if (anyLockoutsUpdated) {
                Utils.logDebug("LockMeOut.TimeChangedReceiver", "Updated lockout times after " +
                        "time change");
            }

            anyUsageRulesUpdated = Utils.adjustUsageRuleTimesAfterTimeChange(usageRules,
                    timeOffset);
            if (anyUsageRulesUpdated) {
                Utils.logDebug("LockMeOut.TimeChangedReceiver", "Updated usage rule times after " +
                        "time change");
            }

            // The service-only properties are committed right away rather than at the end, since
            // no flag tracks their change.
            if (Utils.updateUsageRuleLastLocked(usageRules, usageRuleServicePropertiesList,
                    timeOffset)) {
                Utils.logDebug("LockMeOut.TimeChangedReceiver", "Updated usage rule time last " +
                        "locked after time change");
                editor.putString("listUsageRuleServiceSetProperties", new Gson().toJson
                        (usageRuleServicePropertiesList).toString()).commit();
            }

        } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            Utils.logDebug("LockMeOut.TimeChangedReceiver", "ACTION_TIMEZONE_CHANGED");

            // A zero offset means the zone change left nothing to shift, so the method returns
            // before touching any list.
            timeOffset = Utils.getTimeZoneOffset(prefs, editor);
            if (timeOffset == 0L)
                return;

            // Unlike the clock-change path, lockout adjustment here also receives the usage rules.
            anyLockoutsUpdated = Utils.adjustLockoutTimesAfterTimezoneChange(lockouts,
                    usageRules, timeOffset);
            if (anyLockoutsUpdated) {
                Utils.logDebug("LockMeOut.TimeChangedReceiver", "Updated lockouts after time " +
                        "zone change");
            }

            anyUsageRulesUpdated = Utils.adjustUsageRuleTimesAfterTimezoneChange(usageRules,
                    timeOffset);
            if (anyUsageRulesUpdated) {
                Utils.logDebug("LockMeOut.TimeChangedReceiver", "Updated usage rules after time " +
                        "zone change");
            }
        }

        // Only write the updated Lockout/UsageRule lists if necessary
        if (anyLockoutsUpdated) {
            // commit() writes synchronously, so the stored lockouts already carry the new times
            // before any alarm is scheduled or the service starts.
            editor.putString("lockoutPeriods", new Gson().toJson(lockouts).toString())
                    .commit();
        }
        // A negative offset forces this step even when no lockout changed; for example, -3600000
        // ms with no updated lockouts still reschedules or starts the service.
        if (anyLockoutsUpdated || timeOffset < 0) {
            // When the preference was never set, daily locking is assumed on.
            boolean dailyLocking = prefs.getBoolean("dailyLocking", true);
            if (Utils.getActiveLockoutsAll(lockouts, dailyLocking).isEmpty()) {
                // If no active lockouts, schedule the lockout alarm
                Utils.scheduleLockoutAlarm(context, lockouts, dailyLocking);
            } else {
                // Otherwise start MonitorService to handle the active lockouts (from the background
                // only a foreground service may start, as in StartReceiver)
                ContextCompat.startForegroundService(context, new Intent(context.getApplicationContext(), MonitorService
                        .class).putExtra("lockoutTimesAlreadyUpdated", true));
            }
        }
        // Usage rules are saved last; the alarm and service decision above reads only the lockouts
        // and the daily-locking flag.
        if (anyUsageRulesUpdated) {
            editor.putString("listUsageRules", new Gson().toJson(usageRules).toString())
                    .commit();
        }
    }
}
