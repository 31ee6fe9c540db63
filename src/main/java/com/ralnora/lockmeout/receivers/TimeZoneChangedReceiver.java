/*
 * Reacts to the system time-zone-change broadcast by comparing the UTC offset of the stored zone
 * ID with that of the current default zone, both taken at the same instant. Only when the offsets
 * differ does it record the new zone ID, load the lockout list from JSON in multi-process
 * preferences, and shift the lockout times by the offset difference. If any lockout changed, it
 * reschedules alarms, saves the list and broadcasts one of two update intents, chosen by whether
 * MonitorService is running.
 */
package com.ralnora.lockmeout.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TimeZoneChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or an action-less intent, returns silently; only a null intent is
        // logged.
        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                if(action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    Utils.logDebug("LockMeOut.TimeZoneChangedReceiver", "ACTION_TIMEZONE_CHANGED");
                } else
                    return;
            } else
                return;
        } else {
            Utils.logWarning("LockMeOut.TimeZoneChangedReceiver", "Null intent for time zone changed receiver");
            return;
        }

        PreferencesProvider.MultiProcessSharedPreferences preferences = new PreferencesProvider.MultiProcessSharedPreferences(context.getApplicationContext());
        PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor preferencesEdit = preferences.edit();

        String currentTimeZoneID = TimeZone.getDefault().getID();
        // Falling back to the current ID means that with no stored ID the offsets match below,
        // nothing runs and no ID is saved.
        String oldTimeZoneID = preferences.getString("timeZoneID", currentTimeZoneID);
        Utils.logDebug("LockMeOut.TimeZoneChangedReceiver", "oldTimeZoneID: " + oldTimeZoneID + ", currentTimeZoneID: " + currentTimeZoneID);

        if(currentTimeZoneID == null || oldTimeZoneID == null) {
            Utils.logWarning("LockMeOut.TimeZoneChangedReceiver", "Empty timeZoneID, returning!");
            return;
        }

        long currentTime = System.currentTimeMillis();

        // Offsets rather than IDs are compared, so moving between two zones with the same offset
        // right now changes nothing and keeps the old stored ID.
        int oldOffset = TimeZone.getTimeZone(oldTimeZoneID).getOffset(currentTime);
        int currentOffset = TimeZone.getTimeZone(currentTimeZoneID).getOffset(currentTime);

        if(oldOffset != currentOffset) {
            Utils.logDebug("LockMeOut.TimeZoneChangedReceiver", "Timezone changed!");

            // Update time zone ID preference
            preferencesEdit.putString("timeZoneID", currentTimeZoneID);
            // The new ID is saved before lockouts are processed, so it is recorded even when no
            // lockout needs adjusting.
            preferencesEdit.apply();

            // Get the current lockout list
            List<Lockout> listLockouts = new Gson().fromJson(preferences.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() {}.getType());

            // Gson yields null for the empty default string, so a missing preference becomes an
            // empty list.
            if(listLockouts == null)
                listLockouts = new ArrayList<>();

            // Update lockout times
            boolean lockoutsUpdated = Utils.adjustLockoutTimesAfterTimezoneChange(listLockouts, new ArrayList<>(), oldOffset - currentOffset);

            // Get the current locking setting
            boolean dailyLocking = preferences.getBoolean("dailyLocking", true);

            if(lockoutsUpdated) {
                // Reschedule alarms
                boolean cancelAllAlarms = !Utils.isServiceRunning(context, MonitorService.class);
                Utils.scheduleLockoutAlarm(context.getApplicationContext(), listLockouts, dailyLocking);

                // Save lockouts preference
                preferencesEdit.putString("lockoutPeriods", new Gson().toJson(listLockouts).toString());
                preferencesEdit.apply();

                // Notify the UI
                Intent lockoutsUpdatedIntent;
                // With the service not running the general lockouts-updated intent is sent;
                // otherwise the time-zone-specific one.
                if(cancelAllAlarms)
                    lockoutsUpdatedIntent = new Intent("com.ralnora.lockmeout.INTENT_LOCKOUTS_UPDATED");
                else
                    lockoutsUpdatedIntent = new Intent("com.ralnora.lockmeout.INTENT_LOCKOUTS_UPDATED_FOR_TIMEZONE_CHANGE");
                context.sendBroadcast(lockoutsUpdatedIntent);
            }
        }
    }
}
