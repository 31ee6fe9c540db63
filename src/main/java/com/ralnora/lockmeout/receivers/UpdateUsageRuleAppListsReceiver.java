/*
 * Handles any intent it receives, with no action check, by loading the lockout periods and usage
 * rules from JSON in multi-process preferences and handing both lists to Utils.updateAppLists.
 * Only when that call reports a change are both lists written back and the app-lists-updated
 * intent broadcast.
 */
package com.ralnora.lockmeout.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class UpdateUsageRuleAppListsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.logDebug("LockMeOut.UpdateUsageRuleAppListsReceiver", "Receiving intent to update app lists");

        PreferencesProvider.MultiProcessSharedPreferences preferences = new PreferencesProvider.MultiProcessSharedPreferences(context.getApplicationContext());
        PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor preferencesEdit = preferences.edit();

        // Get the current lockout periods list
        List<Lockout> lockoutPeriods = new Gson().fromJson(preferences.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() {}.getType());
        // Gson returns null for the empty default string, so a missing preference becomes an empty
        // list rather than a null passed on.
        if (lockoutPeriods == null) {
            lockoutPeriods = new ArrayList<>();
        }

        // Get the current usage rules list
        List<UsageRule> listUsageRules = new Gson().fromJson(preferences.getString("listUsageRules", ""), new TypeToken<List<UsageRule>>() {}.getType());
        if (listUsageRules == null) {
            listUsageRules = new ArrayList<>();
        }

        // The lists saved below are the same objects passed here, so only changes made to them in
        // place reach preferences.
        if(Utils.updateAppLists(context, lockoutPeriods, listUsageRules)) {
            Utils.logDebug("LockMeOut.UpdateUsageRuleAppListsReceiver", "Updated app lists!");

            //Save updated app lockout prefs
            preferencesEdit.putString("lockoutPeriods", new Gson().toJson(lockoutPeriods).toString());
            // Both keys are put on one editor and applied together, so the lockouts and rules are
            // written in the same apply.
            preferencesEdit.putString("listUsageRules", new Gson().toJson(listUsageRules).toString());
            preferencesEdit.apply();

            //Notify UI
            Intent lockoutsUpdatedIntent = new Intent("com.ralnora.lockmeout.INTENT_APP_LISTS_UPDATED_AFTER_USAGE_ENFORCEMENT");
            // Sent only after the save is applied, so the broadcast follows the change rather than
            // an unchanged state.
            context.sendBroadcast(lockoutsUpdatedIntent);
        }
    }
}
