package com.ralnora.lockmeout.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.LockoutLocation;
import com.ralnora.lockmeout.models.LockoutLocationList;
import com.ralnora.lockmeout.models.ScreenOnDuration;
import com.ralnora.lockmeout.models.UnlockRecord;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.models.UsageRuleServiceOnlyProperties;
import com.ralnora.lockmeout.models.WebsiteList;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.utils.EncryptedPreferences;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Declares no fields; all state comes from the shared preferences, so each broadcast works from
 * whatever was last committed there.
 */
public class StartReceiver extends BroadcastReceiver {

    /**
     * Drops type 3 lockouts whose usage rule UUID is null or matches no rule in listUsageRules,
     * changing the passed list in place and returning true if at least one was dropped. When
     * applyChanges is false the editor is never touched, so callers may pass null and write the
     * list later themselves, as the migrations below do.
     */
    public static boolean removeLockoutsWithoutUsageRule(List<Lockout> listLockouts, List<UsageRule> listUsageRules, boolean applyChanges, MultiProcessSharedPreferencesEditor sharedPrefsEditor) {
        boolean list1LockoutsRemovedCounter = false;
        // Loops over a copy because removing from the list being iterated would throw
        // ConcurrentModificationException.
        for (Lockout iterateLockout : new ArrayList<>(listLockouts)) {
            if (iterateLockout.getType() == 3) {
                UUID iterateUsageRuleUUID = iterateLockout.getUsageRuleUUID();
                // The lookup goes through List.contains with a probe UsageRule built from the UUID
                // alone, so a match depends on what UsageRule.equals compares. A null UUID is
                // treated the same as a missing rule.
                if (iterateUsageRuleUUID == null || !listUsageRules.contains(new UsageRule(iterateUsageRuleUUID))) {
                    listLockouts.remove(iterateLockout);
                    list1LockoutsRemovedCounter = true;
                    Utils.logDebug("LockMeOut.StartReceiver", "Lockout " + iterateLockout.getNameLockout() + " without matching usage rule removed!");
                }
            }
        }
        // When applyChanges is true, the whole list is serialized and committed even if nothing
        // was removed.
        if (applyChanges) {
            String json = new Gson().toJsonTree(listLockouts).toString();
            sharedPrefsEditor.putString("lockoutPeriods", json).commit();
        }
        return list1LockoutsRemovedCounter;
    }

    /**
     * Mirror of the lockout pruning, except that every rule is checked whatever its type. Calling
     * it after removeLockoutsWithoutUsageRule chains the two. For example, if lockout L points to
     * a rule UUID that no longer exists, L is removed first, and then the rule R whose lockout
     * UUID is L's is removed on this pass because L is gone.
     */
    public static boolean removeUsageRulesWithoutLockout(List<Lockout> listLockouts, List<UsageRule> listUsageRules, boolean applyChanges, MultiProcessSharedPreferencesEditor sharedPrefsEditor) {
        boolean list2UsageRulesRemovedCounter = false;
        for (UsageRule iterateUsageRule : new ArrayList<>(listUsageRules)) {
            UUID iterateLockoutUUID = iterateUsageRule.getLockoutUUID();
            // Finds lockouts with a probe Lockout built from the UUID alone, so matching depends
            // on Lockout.equals. A rule with a null lockout UUID is always removed.
            if (iterateLockoutUUID == null || !listLockouts.contains(new Lockout(iterateLockoutUUID))) {
                Utils.logDebug("LockMeOut.StartReceiver", "Usage rule " + iterateUsageRule.getUUID() + " without matching lockout removed!");
                listUsageRules.remove(iterateUsageRule);
                list2UsageRulesRemovedCounter = true;
            }
        }
        // As in the lockout variant, applyChanges writes the full list whether or not a rule was
        // removed.
        if (applyChanges) {
            String json = new Gson().toJsonTree(listUsageRules).toString();
            sharedPrefsEditor.putString("listUsageRules", json).commit();
        }
        return list2UsageRulesRemovedCounter;
    }

    /**
     * Runs the migration for one version name. Case order here does not matter; the run order
     * comes from the array in runAppUpdatesIfNecessary. A name without a case, such as "6.0.4",
     * does nothing. A null parse result is treated as an empty list throughout.
     */
    @SuppressWarnings({"deprecation", "ConstantConditions"})
    private static void applyVersionUpdate(Context pkgContext, String versionName, MultiProcessSharedPreferences sharedPrefs, MultiProcessSharedPreferencesEditor sharedPrefsEditor) {
        // Shared by every case to hold the serialized list just before it is written.
        String json;
        switch (versionName) {
            case "7.2.5": {
                String jsonLockouts = sharedPrefs.getString("lockoutPeriods", "");
                List<Lockout> list = new Gson().fromJson(jsonLockouts, new TypeToken<List<Lockout>>() {
                }.getType());
                if (list == null) list = new ArrayList<>();
                boolean changesMade = false;
                // Read once, so every lockout is compared against the same instant.
                long timeNow = System.currentTimeMillis();
                for (Lockout iterateLockout : list) {
                    if (iterateLockout.isEnabled()) {
                        // Pulls a manual break end back when it lies further ahead than one break
                        // length from now. With a 15 minute break, the limit is timeNow + 900,000
                        // ms, so an end set 40 minutes ahead becomes exactly 15 minutes ahead.
                        // Only enabled lockouts with breaks and break mode 1 are touched.
                        if (iterateLockout.hasBreaks() && iterateLockout.getBreakMode() == 1 && iterateLockout.getTimeManualBreakEnd() > timeNow + iterateLockout.getManualBreakDurationMin() * 60 * 1000L) {
                            iterateLockout.setTimeManualBreakEnd(timeNow + iterateLockout.getManualBreakDurationMin() * 60 * 1000L);
                            changesMade = true;
                        }
                        // A type 3 lockout whose start time is still in the future gets disabled
                        // instead of being left waiting.
                        if (iterateLockout.getType() == 3 && iterateLockout.getStartTime() > timeNow) {
                            iterateLockout.setEnabled(false);
                            changesMade = true;
                        }
                    }
                }
                // lockoutPeriods is rewritten only when at least one lockout changed.
                if (changesMade) {
                    Utils.logDebug("LockMeOut.StartReceiver", "Updated listLockouts");
                    json = new Gson().toJsonTree(list).toString();
                    sharedPrefsEditor.putString("lockoutPeriods", json).commit();
                }
                break;
            }
            case "7.2.1": {
                // Exits when the key is already stored, or when timeFirstOpen is missing and the
                // app was never opened. For example, an install that was opened and has no
                // showEmergencyAllowance key gets it written as true. A fresh install gets
                // nothing, and its later reads fall back to whatever default they use.
                if (sharedPrefs.contains("showEmergencyAllowance") || !sharedPrefs.contains("timeFirstOpen"))
                    break;
                sharedPrefsEditor.putBoolean("showEmergencyAllowance", true).commit();
                Utils.logDebug("LockMeOut.StartReceiver", "Saved old default emergency allowance preference");
                break;
            }
            case "7.0.7": {
                // Built on the application context, like the MultiProcessSharedPreferences
                // instances in this file.
                EncryptedPreferences encryptedPrefs = new EncryptedPreferences(pkgContext.getApplicationContext());
                // The stored values as they are, encrypted (getAll() would give them decrypted).
                Map<String, ?> allPrefsMap = encryptedPrefs.getAll();
                Object timeFirstOpenRetrieved = allPrefsMap.get("timeFirstOpen");
                // If timeFirstOpen is not stored at all, the whole re-encryption step is skipped
                // and the list clean-up below still runs.
                if (timeFirstOpenRetrieved != null) {
                    String decryptedTimeFirstOpen = encryptedPrefs.decrypt(timeFirstOpenRetrieved.toString(), true);
                    // A non-null result from decrypt with true decides that every stored value is
                    // passed through decrypt with false and encrypt again. The new ciphertexts are
                    // gathered under their original keys.
                    if (decryptedTimeFirstOpen != null) {
                        //decrypted with ANDROID_ID, re-encrypt all values
                        Utils.logDebug("LockMeOut.StartReceiver", "Successfully decrypted pref encrypted with ANDROID_ID, going through all values to re-encrypt");
                        Map<String, String> newMapForEncryption = new HashMap<>();
                        for (String key : allPrefsMap.keySet()) {
                            Object iterateObject = allPrefsMap.get(key);
                            if (iterateObject != null) {
                                String prepString = encryptedPrefs.decrypt(iterateObject.toString(), false);
                                String encryptedVal = encryptedPrefs.encrypt(prepString);
                                newMapForEncryption.put(key, encryptedVal);
                            }
                        }
                        // All re-encrypted values are handed over in one batch, so keys are not
                        // written one at a time.
                        sharedPrefsEditor.putAllEncrypted(newMapForEncryption);
                    } else {
                        // Second attempt with the other decrypt mode. Only when both attempts
                        // return null is the editor cleared, which wipes the stored preferences
                        // rather than keeping values that cannot be read.
                        decryptedTimeFirstOpen = encryptedPrefs.decrypt(timeFirstOpenRetrieved.toString(), false);
                        if (decryptedTimeFirstOpen == null) {
                            Utils.logWarning("LockMeOut.StartReceiver", "Can't decrypt key with or without ANDROID_ID, clearing shared prefs!");
                            sharedPrefsEditor.clear();
                        }
                    }
                }

                // The list clean-up reads through sharedPrefs, so it works on the lockout and rule
                // JSON as getString returns it after the step above.
                String jsonLockouts = sharedPrefs.getString("lockoutPeriods", "");
                List<Lockout> listLockouts = new Gson().fromJson(jsonLockouts, new TypeToken<List<Lockout>>() {
                }.getType());
                if (listLockouts == null) listLockouts = new ArrayList<>();
                String jsonRules = sharedPrefs.getString("listUsageRules", "");
                List<UsageRule> listUsageRules = new Gson().fromJson(jsonRules, new TypeToken<List<UsageRule>>() {
                }.getType());
                if (listUsageRules == null) listUsageRules = new ArrayList<>();
                // Lockouts are pruned before rules so that rules orphaned by that first pass are
                // pruned too. From here on, both flags also turn true for renames and removals,
                // and they decide whether each list is written back at the end.
                boolean list1LockoutsRemovedCounter = removeLockoutsWithoutUsageRule(listLockouts, listUsageRules, false, null);
                boolean list2UsageRulesRemovedCounter = removeUsageRulesWithoutLockout(listLockouts, listUsageRules, false, null);

                String jsonLists = sharedPrefs.getString("jsonListAppLists", "");
                List<AppList> listAppLists = new Gson().fromJson(jsonLists, new TypeToken<List<AppList>>() {
                }.getType());
                if (listAppLists == null) listAppLists = new ArrayList<>();
                // Keeps the first app list seen for each distinct selection. Later lists with the
                // same apps are left out of it, and references to them are redirected to the kept
                // list.
                List<AppList> listFiltered = new ArrayList<>();

                boolean listsRemovedDuplicates = false;
                for (AppList iterateAppList : listAppLists) {
                    String iterateName = iterateAppList.getName();
                    List<AppListItem> iterateListApps = iterateAppList.getListApps();
                    boolean selectionsMatched = false;
                    String matchedName = "";
                    // matchedName is overwritten on each pass, but the break leaves it holding the
                    // name of the kept list that matched. When nothing matches it is never used.
                    for (AppList listFilteredIterate : listFiltered) {
                        matchedName = listFilteredIterate.getName();
                        List<AppListItem> listFilteredListApps = listFilteredIterate.getListApps();
                        // Two lists count as the same selection when they have equal sizes and the
                        // kept list contains every app of the current one, whatever the order. For
                        // example, A {x, y}, then B {y, x}, then C {z} gives the kept lists A and
                        // C, and B is folded into A.
                        if (listFilteredListApps.size() == iterateListApps.size() && listFilteredListApps.containsAll(iterateListApps)) {
                            selectionsMatched = true;
                            Utils.logDebug("LockMeOut.StartReceiver", "List \"" + iterateName + "\" has a selection already present in our lists");
                            break;
                        }
                    }
                    // Lockouts hold their own AppList objects and are linked to saved lists only
                    // by name. The duplicate's name is therefore swapped for the kept list's name
                    // on both the allowed and blocked sides, so no lockout is left pointing at a
                    // name that is about to disappear.
                    if (selectionsMatched) {
                        //List already exists with that selection, change old names
                        for (Lockout iterateLockout : listLockouts) {
                            String nameAllowedAppsList = iterateLockout.getAppListToAllow().getName();
                            if (nameAllowedAppsList.equals(iterateName)) {
                                iterateLockout.getAppListToAllow().setName(matchedName);
                                Utils.logDebug("LockMeOut.StartReceiver", "Changed lockout's allowed apps list name from " + iterateName + " to " + matchedName);
                                list1LockoutsRemovedCounter = true;
                            }
                            String nameBlockedAppsList = iterateLockout.getAppListToBlock().getName();
                            if (nameBlockedAppsList.equals(iterateName)) {
                                iterateLockout.getAppListToBlock().setName(matchedName);
                                Utils.logDebug("LockMeOut.StartReceiver", "Changed lockout's blocked apps list name from " + iterateName + " to " + matchedName);
                                list1LockoutsRemovedCounter = true;
                            }
                        }
                        // Usage rules refer to app lists by name too, once for launch monitoring
                        // and once for screen-on monitoring, so both names get the same
                        // redirection.
                        for (UsageRule iterateUsageRule : listUsageRules) {
                            String originalNameUR;
                            originalNameUR = iterateUsageRule.getAppListToMonitorLaunches().getName();
                            if (originalNameUR.equals(iterateName)) {
                                iterateUsageRule.getAppListToMonitorLaunches().setName(matchedName);
                                Utils.logDebug("LockMeOut.StartReceiver", "Changed usage rules's app list to monoitor launches name from " + originalNameUR + " to " + matchedName);
                                list2UsageRulesRemovedCounter = true;
                            }
                            originalNameUR = iterateUsageRule.getAppListToMonitorScreenOn().getName();
                            if (originalNameUR.equals(iterateName)) {
                                iterateUsageRule.getAppListToMonitorScreenOn().setName(matchedName);
                                Utils.logDebug("LockMeOut.StartReceiver", "Changed usage rules's app list to monoitor screen on name from " + originalNameUR + " to " + matchedName);
                                list2UsageRulesRemovedCounter = true;
                            }
                        }
                        // Marks that jsonListAppLists must be rewritten from listFiltered,
                        // dropping the duplicate.
                        listsRemovedDuplicates = true;
                    } else listFiltered.add(iterateAppList);
                }

                // Same de-duplication for website lists, comparing the URL and keyword strings.
                // Only lockouts are checked for references to these lists.
                String jsonWebsiteLists = sharedPrefs.getString("jsonListWebsiteLists", "");
                List<WebsiteList> listWebsiteLists = new Gson().fromJson(jsonWebsiteLists, new TypeToken<List<WebsiteList>>() {
                }.getType());
                if (listWebsiteLists == null) listWebsiteLists = new ArrayList<>();
                List<WebsiteList> listFilteredWebsiteLists = new ArrayList<>();
                boolean websiteListsRemovedDuplicates = false;
                for (WebsiteList iterateWebsiteList : listWebsiteLists) {
                    String iterateName = iterateWebsiteList.getName();
                    List<String> iterateListWebsites = iterateWebsiteList.getListURLsAndKeywords();
                    boolean selectionsMatched = false;
                    String matchedName = "";
                    for (WebsiteList listWebsitesFilteredIterate : listFilteredWebsiteLists) {
                        matchedName = listWebsitesFilteredIterate.getName();
                        List<String> listFilteredListWebsites = listWebsitesFilteredIterate.getListURLsAndKeywords();
                        if (listFilteredListWebsites.size() == iterateListWebsites.size() && listFilteredListWebsites.containsAll(iterateListWebsites)) {
                            selectionsMatched = true;
                            Utils.logDebug("LockMeOut.StartReceiver", "List \"" + iterateName + "\" has a selection already present in our lists");
                            break;
                        }
                    }
                    if (selectionsMatched) {
                        //List already exists with that selection, change old names
                        for (Lockout iterateLockout : listLockouts) {
                            String nameAllowedWebsitesList = iterateLockout.getWebsiteListToAllow().getName();
                            if (nameAllowedWebsitesList.equals(iterateName)) {
                                iterateLockout.getWebsiteListToAllow().setName(matchedName);
                                Utils.logDebug("LockMeOut.StartReceiver", "Changed lockout's allowed websites list name from " + iterateName + " to " + matchedName);
                                list1LockoutsRemovedCounter = true;
                            }
                            String nameBlockedWebsitesList = iterateLockout.getWebsiteListToBlock().getName();
                            if (nameBlockedWebsitesList.equals(iterateName)) {
                                iterateLockout.getWebsiteListToBlock().setName(matchedName);
                                Utils.logDebug("LockMeOut.StartReceiver", "Changed lockout's blocked websites list name from " + iterateName + " to " + matchedName);
                                list1LockoutsRemovedCounter = true;
                            }
                        }
                        websiteListsRemovedDuplicates = true;
                    } else listFilteredWebsiteLists.add(iterateWebsiteList);
                }

                // Same de-duplication for location lists. A match depends on
                // LockoutLocation.equals through containsAll.
                String jsonLocationLists = sharedPrefs.getString("jsonListLocationLists", "");
                List<LockoutLocationList> listLocationLists = new Gson().fromJson(jsonLocationLists, new TypeToken<List<LockoutLocationList>>() {
                }.getType());
                if (listLocationLists == null) listLocationLists = new ArrayList<>();
                List<LockoutLocationList> listFilteredLocationLists = new ArrayList<>();
                boolean locationListsRemovedDuplicates = false;
                for (LockoutLocationList iterateLocationList : listLocationLists) {
                    String iterateName = iterateLocationList.getName();
                    List<LockoutLocation> iterateListLocations = iterateLocationList.getListLockoutLocations();
                    boolean selectionsMatched = false;
                    String matchedName = "";
                    for (LockoutLocationList listLocationsFilteredIterate : listFilteredLocationLists) {
                        matchedName = listLocationsFilteredIterate.getName();
                        List<LockoutLocation> listFilteredListLocations = listLocationsFilteredIterate.getListLockoutLocations();
                        if (listFilteredListLocations.size() == iterateListLocations.size() && listFilteredListLocations.containsAll(iterateListLocations)) {
                            selectionsMatched = true;
                            Utils.logDebug("LockMeOut.StartReceiver", "List \"" + iterateName + "\" has a selection already present in our lists");
                            break;
                        }
                    }
                    if (selectionsMatched) {
                        //List already exists with that selection, change old names
                        for (Lockout iterateLockout : listLockouts) {
                            String nameAllowedLocationsList = iterateLockout.getLocationListToAllow().getName();
                            if (nameAllowedLocationsList.equals(iterateName)) {
                                iterateLockout.getLocationListToAllow().setName(matchedName);
                                Utils.logDebug("LockMeOut.StartReceiver", "Changed lockout's allowed locations list name from " + iterateName + " to " + matchedName);
                                list1LockoutsRemovedCounter = true;
                            }
                            String nameBlockedLocationsList = iterateLockout.getLocationListToBlock().getName();
                            if (nameBlockedLocationsList.equals(iterateName)) {
                                iterateLockout.getLocationListToBlock().setName(matchedName);
                                Utils.logDebug("LockMeOut.StartReceiver", "Changed lockout's blocked locations list name from " + iterateName + " to " + matchedName);
                                list1LockoutsRemovedCounter = true;
                            }
                        }
                        locationListsRemovedDuplicates = true;
                    } else listFilteredLocationLists.add(iterateLocationList);
                }

                // Copies the per-rule notification IDs, progress and last-locked time into their
                // own objects keyed by the rule UUID. There is one object per remaining rule, so
                // rules pruned above get none.
                List<UsageRuleServiceOnlyProperties> listServiceOnlyProperties = new ArrayList<>();
                for (UsageRule iterateUsageRule : listUsageRules) {
                    UsageRuleServiceOnlyProperties usageRuleServiceOnlyProperties = new UsageRuleServiceOnlyProperties(iterateUsageRule.getUUID());
                    usageRuleServiceOnlyProperties.setNotificationIdReminder(iterateUsageRule.getNotificationIdReminder());
                    usageRuleServiceOnlyProperties.setNotificationIdLockedOut(iterateUsageRule.getNotificationIdLockedOut());
                    usageRuleServiceOnlyProperties.setProgress(iterateUsageRule.getProgress());
                    usageRuleServiceOnlyProperties.setTimeLastLocked(iterateUsageRule.getTimeLastLocked());
                    listServiceOnlyProperties.add(usageRuleServiceOnlyProperties);
                }
                Utils.logDebug("LockMeOut.StartReceiver", "Created listUsageRuleServiceOnlyProperties");

                String jsonListServiceOnlyProperties = new Gson().toJsonTree(listServiceOnlyProperties).toString();
                // Written and committed on every run of this case, even when there are no usage
                // rules. An empty rule list produces an empty JSON array.
                sharedPrefsEditor.putString("listUsageRuleServiceSetProperties", jsonListServiceOnlyProperties).commit();
                //remove Lockouts that are templates for one time lockouts
                List<Lockout> listLockoutsSafeCopy = new ArrayList<>(listLockouts);
                // Iterates the copy so the matching lockouts can be removed from listLockouts
                // itself.
                for (Lockout lockoutIterate : listLockoutsSafeCopy) {
                    if (!lockoutIterate.isEnabled() && lockoutIterate.getType() == 2) {
                        listLockouts.remove(lockoutIterate);
                        Utils.logDebug("LockMeOut.StartReceiver", "Removed one-time lockout template");
                        list1LockoutsRemovedCounter = true;
                    }
                }

                // Each list is rewritten only if its flag was set above, so lists that did not
                // change are not serialized again.
                if (listsRemovedDuplicates) {
                    Utils.logDebug("LockMeOut.StartReceiver", "Updated listAppLists");
                    String jsonListFiltered = new Gson().toJsonTree(listFiltered).toString();
                    sharedPrefsEditor.putString("jsonListAppLists", jsonListFiltered).commit();
                }
                if (websiteListsRemovedDuplicates) {
                    Utils.logDebug("LockMeOut.StartReceiver", "Updated listWebsiteLists");
                    String listJsonWebsiteLists = new Gson().toJsonTree(listFilteredWebsiteLists).toString();
                    sharedPrefsEditor.putString("jsonListWebsiteLists", listJsonWebsiteLists).commit();
                }
                if (locationListsRemovedDuplicates) {
                    Utils.logDebug("LockMeOut.StartReceiver", "Updated listLocationLists");
                    String listJsonLocationLists = new Gson().toJsonTree(listFilteredLocationLists).toString();
                    sharedPrefsEditor.putString("jsonListLocationLists", listJsonLocationLists).commit();
                }
                if (list1LockoutsRemovedCounter) {
                    Utils.logDebug("LockMeOut.StartReceiver", "Updated listLockouts");
                    json = new Gson().toJsonTree(listLockouts).toString();
                    sharedPrefsEditor.putString("lockoutPeriods", json).commit();
                }
                if (list2UsageRulesRemovedCounter) {
                    Utils.logDebug("LockMeOut.StartReceiver", "Updated listUsageRules");
                    json = new Gson().toJsonTree(listUsageRules).toString();
                    sharedPrefsEditor.putString("listUsageRules", json).commit();
                }

                // The alarm is rescheduled from the cleaned lockout list, since pruning and
                // template removal may have changed which lockouts exist. dailyLocking defaults to
                // true when the key is missing.
                boolean dailyLocking = sharedPrefs.getBoolean("dailyLocking", true);
                Utils.scheduleLockoutAlarm(pkgContext, listLockouts, dailyLocking);
                break;
            }
            case "7.2.0-beta40": {
                // Prunes orphaned lockouts and rules in the same order as the 7.0.7 case, then
                // normalizes the blocked and allowed website entries of each remaining lockout.
                String jsonListLockouts = sharedPrefs.getString("lockoutPeriods", "");
                List<Lockout> listLockouts = new Gson().fromJson(jsonListLockouts, new TypeToken<List<Lockout>>() {
                }.getType());
                if (listLockouts == null) listLockouts = new ArrayList<>();
                String jsonListRules = sharedPrefs.getString("listUsageRules", "");
                List<UsageRule> listUsageRules = new Gson().fromJson(jsonListRules, new TypeToken<List<UsageRule>>() {
                }.getType());
                if (listUsageRules == null) listUsageRules = new ArrayList<>();
                boolean list1LockoutsRemovedCounter = removeLockoutsWithoutUsageRule(listLockouts, listUsageRules, false, null);
                boolean list2UsageRulesRemovedCounter = removeUsageRulesWithoutLockout(listLockouts, listUsageRules, false, null);
                for (Lockout iterateLockout : listLockouts) {
                    List<String> listFixedWebsites = new ArrayList<>();
                    List<String> listBlockedWebsites = iterateLockout.getWebsiteListToBlock().getListURLsAndKeywords();
                    boolean blockedWebsitesChanged = false;
                    for (String iterateWebsite : listBlockedWebsites) {
                        // replace handles non-overlapping pairs, so one pass can leave double
                        // spaces behind, and the loop repeats until none are left. For example, "a
                        // b c" becomes "a  b c" and then "a b c". The next step turns that into
                        // "a,b,c" and then "a, b, c".
                        while (iterateWebsite.contains("  ")) {
                            Utils.logDebug("LockMeOut.StartReceiver", "Replacing double spaces with a single space in [" + iterateWebsite + "]");
                            iterateWebsite = iterateWebsite.replace("  ", " ");
                        }
                        // Entries that already contain a comma keep their spaces. Only a changed,
                        // comma-free entry sets the flag that makes the new list get stored.
                        if (iterateWebsite.contains(" ") && !iterateWebsite.contains(",")) {
                            Utils.logDebug("LockMeOut.StartReceiver", "Replacing spaces with commas in [" + iterateWebsite + "]");
                            iterateWebsite = iterateWebsite.replace(' ', ',');
                            iterateWebsite = iterateWebsite.replace(",", ", ");
                            blockedWebsitesChanged = true;
                        }
                        listFixedWebsites.add(iterateWebsite);
                    }
                    // The rebuilt list replaces the lockout's blocked entries, and the lockouts
                    // flag is reused so lockoutPeriods gets written below.
                    if (blockedWebsitesChanged) {
                        //update blocked websites list
                        Utils.logDebug("LockMeOut.StartReceiver", "Updating blocked list for lockout");
                        iterateLockout.getWebsiteListToBlock().setListURLsAndKeywords(listFixedWebsites);
                        list1LockoutsRemovedCounter = true;
                    }
                    listFixedWebsites.clear();
                    List<String> listAllowedWebsites = iterateLockout.getWebsiteListToAllow().getListURLsAndKeywords();
                    boolean allowedWebsitesChanged = false;
                    for (String iterateWebsite : listAllowedWebsites) {
                        while (iterateWebsite.contains("  ")) {
                            Utils.logDebug("LockMeOut.StartReceiver", "Replacing double spaces with a single space in [" + iterateWebsite + "]");
                            iterateWebsite = iterateWebsite.replace("  ", " ");
                        }
                        if (iterateWebsite.contains(" ") && !iterateWebsite.contains(",")) {
                            Utils.logDebug("LockMeOut.StartReceiver", "Replacing spaces with commas in [" + iterateWebsite + "]");
                            iterateWebsite = iterateWebsite.replace(' ', ',');
                            iterateWebsite = iterateWebsite.replace(",", ", ");
                            allowedWebsitesChanged = true;
                        }
                        listFixedWebsites.add(iterateWebsite);
                    }
                    if (allowedWebsitesChanged) {
                        //update allowed websites list
                        Utils.logDebug("LockMeOut.StartReceiver", "Updating allowed list for lockout");
                        iterateLockout.getWebsiteListToAllow().setListURLsAndKeywords(listFixedWebsites);
                        list1LockoutsRemovedCounter = true;
                    }
                }
                // Each of the two lists is committed separately, and only when pruning or
                // normalization changed it.
                if (list1LockoutsRemovedCounter) {
                    Utils.logDebug("LockMeOut.StartReceiver", "Updated listLockouts");
                    json = new Gson().toJsonTree(listLockouts).toString();
                    sharedPrefsEditor.putString("lockoutPeriods", json).commit();
                }
                if (list2UsageRulesRemovedCounter) {
                    Utils.logDebug("LockMeOut.StartReceiver", "Updated listUsageRules");
                    json = new Gson().toJsonTree(listUsageRules).toString();
                    sharedPrefsEditor.putString("listUsageRules", json).commit();
                }
                break;
            }
            // Lockouts with any blocked or allowed locations become location specific. Location
            // mode 1 is chosen when blocked locations exist, even if allowed ones exist too, and
            // mode 2 otherwise.
            case "7.2.0": {
                String jsonLockouts = sharedPrefs.getString("lockoutPeriods", "");
                List<Lockout> list = new Gson().fromJson(jsonLockouts, new TypeToken<List<Lockout>>() {
                }.getType());
                if (list == null) list = new ArrayList<>();
                boolean changesMade = false;
                for (Lockout iterateLockout : list) {
                    if (iterateLockout.hasBlockedLocations() || iterateLockout.hasAllowedLocations()) {
                        if (iterateLockout.hasBlockedLocations())
                            iterateLockout.setLocationMode(1);
                        else
                            iterateLockout.setLocationMode(2);
                        iterateLockout.setLocationSpecific(true);
                        changesMade = true;
                    }
                    // Lockouts with breaks switch to break mode 3, and the existing automatic
                    // break duration and interval are copied into the clock-based fields so the
                    // configured values carry over.
                    if (iterateLockout.hasBreaks()) {
                        iterateLockout.setBreakMode(3);
                        iterateLockout.setAutoClockBreakDurationMin(iterateLockout.getAutoBreakDurationMin());
                        iterateLockout.setAutoClockBreakIntervalMin(iterateLockout.getAutoBreakIntervalMin());
                        changesMade = true;
                    }
                }
                if (changesMade) {
                    json = new Gson().toJsonTree(list).toString();
                    sharedPrefsEditor.putString("lockoutPeriods", json).commit();
                }
                break;
            }
            case "7.0.6": {
                // Precedence makes this "(u stored and tamper check passed) or uninstall
                // protection off". So passwordProtectUninstall is reset to false only when it is
                // currently true and either "u" is missing or the tamper check fails.
                if (sharedPrefs.contains("u") && Utils.isTamperCheckPassed(pkgContext) || !sharedPrefs.getBoolean("passwordProtectUninstall", false))
                    break;
                sharedPrefsEditor.putBoolean("passwordProtectUninstall", false).commit();
                break;
            }
            case "7.0.5": {
                // Removes screen-on and unlock records whose timestamps lie after the current
                // time. Both lists are judged against one currentTimeMillis reading.
                String jsonScreenOnDurations = sharedPrefs.getString("screenOnDurations", "");
                List<ScreenOnDuration> listScreenOnRecords = new Gson().fromJson(jsonScreenOnDurations, new TypeToken<List<ScreenOnDuration>>() {
                }.getType());
                if (listScreenOnRecords == null) listScreenOnRecords = new ArrayList<>();
                List<ScreenOnDuration> listScreenOnRecordsCopy = new ArrayList<>(listScreenOnRecords);
                long currentTimeMillis = System.currentTimeMillis();
                boolean screenOnRecordsChanged = false;
                // Removal happens on the parsed list while iterating a copy, the same reason as in
                // the pruning helpers.
                for (ScreenOnDuration iterateRecord : listScreenOnRecordsCopy) {
                    if (iterateRecord.getTimestamp() > currentTimeMillis) {
                        Utils.logDebug("LockMeOut.StartReceiver", "Found timestamp from the future, removing screen on record!");
                        listScreenOnRecords.remove(iterateRecord);
                        screenOnRecordsChanged = true;
                    }
                }
                String jsonUnlockRecords = sharedPrefs.getString("listUnlockRecords", "");
                List<UnlockRecord> listUnlockRecords = new Gson().fromJson(jsonUnlockRecords, new TypeToken<List<UnlockRecord>>() {
                }.getType());
                if (listUnlockRecords == null) listUnlockRecords = new ArrayList<>();
                boolean unlockRecordsChanged = false;
                for (UnlockRecord iterateRecord : new ArrayList<>(listUnlockRecords)) {
                    if (iterateRecord.getTimestamp() > currentTimeMillis) {
                        Utils.logDebug("LockMeOut.StartReceiver", "Found timestamp from the future, removing unlock record!");
                        listUnlockRecords.remove(iterateRecord);
                        unlockRecordsChanged = true;
                    }
                }
                String jsonRecords;
                // Both puts are gathered first and committed once, and nothing is committed when
                // no record was removed.
                if (screenOnRecordsChanged) {
                    jsonRecords = new Gson().toJsonTree(listScreenOnRecords).toString();
                    sharedPrefsEditor.putString("screenOnDurations", jsonRecords);
                }
                if (unlockRecordsChanged) {
                    jsonRecords = new Gson().toJsonTree(listUnlockRecords).toString();
                    sharedPrefsEditor.putString("listUnlockRecords", jsonRecords);
                }
                if (screenOnRecordsChanged || unlockRecordsChanged) sharedPrefsEditor.commit();
                break;
            }
            case "7.0.0": {
                // Wraps each lockout's older plain lists of blocked and allowed locations into
                // LockoutLocationList objects. Empty lists are left as they are.
                String jsonLockouts = sharedPrefs.getString("lockoutPeriods", "");
                List<Lockout> list = new Gson().fromJson(jsonLockouts, new TypeToken<List<Lockout>>() {
                }.getType());
                if (list == null) list = new ArrayList<>();
                boolean list1LockoutsChanged = false;
                for (Lockout iterateLockout : list) {
                    List<LockoutLocation> migrateListLockoutLocationsToBlock = iterateLockout.getListBlockedLocations();
                    if (!migrateListLockoutLocationsToBlock.isEmpty()) {
                        // The wrapper gets an empty name, so it matches no named saved location
                        // list.
                        LockoutLocationList lockoutLocationList = new LockoutLocationList("", migrateListLockoutLocationsToBlock);
                        iterateLockout.setLocationListToBlock(lockoutLocationList);
                        list1LockoutsChanged = true;
                    }
                    List<LockoutLocation> migrateListLockoutLocationsToAllow = iterateLockout.getListAllowedLocations();
                    if (!migrateListLockoutLocationsToAllow.isEmpty()) {
                        LockoutLocationList lockoutLocationList = new LockoutLocationList("", migrateListLockoutLocationsToAllow);
                        iterateLockout.setLocationListToAllow(lockoutLocationList);
                        list1LockoutsChanged = true;
                    }
                }
                if (list1LockoutsChanged) {
                    json = new Gson().toJsonTree(list).toString();
                    sharedPrefsEditor.putString("lockoutPeriods", json).commit();
                }
                break;
            }
            case "6.6.4": {
                String jsonLockouts = sharedPrefs.getString("lockoutPeriods", "");
                List<Lockout> list = new Gson().fromJson(jsonLockouts, new TypeToken<List<Lockout>>() {
                }.getType());
                if (list == null) list = new ArrayList<>();
                // Falls back to 30 minutes when customLockForDurationMinutes was never stored.
                int copyPreviousQuickSetValue = sharedPrefs.getInt("customLockForDurationMinutes", 30);
                boolean list1LockoutsChanged = false;
                for (Lockout iterateLockout : list) {
                    // Only lockouts whose repeat flag is off take the old quick-set duration.
                    // Repeating ones keep their current value.
                    if (!iterateLockout.getRepeat()) {
                        iterateLockout.setQuickSetDurationMin(copyPreviousQuickSetValue);
                        list1LockoutsChanged = true;
                    }
                }
                if (list1LockoutsChanged) {
                    json = new Gson().toJsonTree(list).toString();
                    sharedPrefsEditor.putString("lockoutPeriods", json).commit();
                }
                break;
            }
            case "6.6.0": {
                String jsonLockouts = sharedPrefs.getString("lockoutPeriods", "");
                List<Lockout> list = new Gson().fromJson(jsonLockouts, new TypeToken<List<Lockout>>() {
                }.getType());
                if (list == null) list = new ArrayList<>();
                // Marks type 4 lockouts as repeating, then marks every usage rule as repeating.
                for (Lockout iterateLockout : list) {
                    if (iterateLockout.getType() == 4)
                        iterateLockout.setRepeat(true); //lockout schedule is repeating
                }
                // The lockouts put is not committed here; the commit after the usage rules put
                // sends both lists together.
                json = new Gson().toJsonTree(list).toString();
                sharedPrefsEditor.putString("lockoutPeriods", json);

                String jsonRules = sharedPrefs.getString("listUsageRules", "");
                List<UsageRule> listRules = new Gson().fromJson(jsonRules, new TypeToken<List<UsageRule>>() {
                }.getType());
                if (listRules == null) listRules = new ArrayList<>();
                for (UsageRule iterateUsageRule : listRules) {
                    iterateUsageRule.setRepeat(true); //usage rule repeating
                }
                json = new Gson().toJsonTree(listRules).toString();
                sharedPrefsEditor.putString("listUsageRules", json).commit();
                break;
            }
            case "6.5.1": {
                // Fills in defaults on older lockouts. A missing paid exit SKU becomes
                // "buy_paid_exit_4", and a zero automatic break duration or interval becomes 5 or
                // 60 minutes.
                String jsonLockouts = sharedPrefs.getString("lockoutPeriods", "");
                List<Lockout> list = new Gson().fromJson(jsonLockouts, new TypeToken<List<Lockout>>() {
                }.getType());
                if (list == null) list = new ArrayList<>();
                boolean list1LockoutsChanged = false;
                boolean hasActivePaidExit = false;
                for (Lockout iterateLockout : list) {
                    if (iterateLockout.getPaidExitSku() == null) {
                        iterateLockout.setPaidExitSku("buy_paid_exit_4");
                        list1LockoutsChanged = true;
                    }
                    if (iterateLockout.getAutoBreakDurationMin() == 0) {
                        iterateLockout.setAutoBreakDurationMin(5);
                        list1LockoutsChanged = true;
                    }
                    if (iterateLockout.getAutoBreakIntervalMin() == 0) {
                        iterateLockout.setAutoBreakIntervalMin(60);
                        list1LockoutsChanged = true;
                    }
                    // Any lockout that allows paid exit makes hasActivePaidExit true, which blocks
                    // the password reset default below.
                    if (iterateLockout.getAllowPaidExit())
                        hasActivePaidExit = true;
                }
                if (list1LockoutsChanged) {
                    json = new Gson().toJsonTree(list).toString();
                    sharedPrefsEditor.putString("lockoutPeriods", json);
                }
                // allowPaidPasswordReset is stored as false only when "u" exists, no lockout
                // allows paid exit, the key is not yet stored, and either password setting is on.
                if (sharedPrefs.contains("u") && !hasActivePaidExit && !sharedPrefs.contains("allowPaidPasswordReset") && (sharedPrefs.getBoolean("allowProhibitedChangesWithPassword", false) || sharedPrefs.getBoolean("passwordProtect", false)))
                    sharedPrefsEditor.putBoolean("allowPaidPasswordReset", false);
                // Commits whatever was put above. When neither put happened, it commits nothing
                // new.
                sharedPrefsEditor.commit();
                break;
            }
            case "6.4.2": {
                String jsonLockouts = sharedPrefs.getString("lockoutPeriods", "");
                List<Lockout> list = new Gson().fromJson(jsonLockouts, new TypeToken<List<Lockout>>() {
                }.getType());
                if (list == null) list = new ArrayList<>();
                boolean list1LockoutsChanged = false;
                // Strips "*" from every blocked website entry. Each changed entry is removed from
                // the copy and its cleaned form is appended at the end, so ["a*", "b"] becomes
                // ["b", "a"].
                for (Lockout iterateLockout : list) {
                    WebsiteList websiteListToBlock = iterateLockout.getWebsiteListToBlock();
                    List<String> listBlockedWebsites = websiteListToBlock.getListURLsAndKeywords();
                    List<String> listFixedWebsites = new ArrayList<>(listBlockedWebsites);
                    for (String iterateWebsite : listBlockedWebsites) {
                        //wildcards are no longer used in website entries
                        if (iterateWebsite.contains("*")) {
                            // Iteration runs over the original list while only the copy is edited,
                            // so the loop is not disturbed. The setter is called again for every
                            // changed entry.
                            listFixedWebsites.remove(iterateWebsite);
                            listFixedWebsites.add(iterateWebsite.replace("*", ""));
                            websiteListToBlock.setListURLsAndKeywords(listFixedWebsites);
                            list1LockoutsChanged = true;
                        }
                    }
                }
                if (list1LockoutsChanged) {
                    json = new Gson().toJsonTree(list).toString();
                    sharedPrefsEditor.putString("lockoutPeriods", json).commit();
                }
                break;
            }
            case "6.3.4": {
                String jsonLockouts = sharedPrefs.getString("lockoutPeriods", "");
                List<Lockout> list = new Gson().fromJson(jsonLockouts, new TypeToken<List<Lockout>>() {
                }.getType());
                if (list == null) list = new ArrayList<>();
                // When "u" is missing or the tamper check fails, every lockout is set to allow
                // paid exit. Otherwise nothing is written.
                if (!sharedPrefs.contains("u") || !Utils.isTamperCheckPassed(pkgContext)) {
                    for (Lockout iterateLockout : list) {
                        iterateLockout.setAllowPaidExit(true);
                    }
                    json = new Gson().toJsonTree(list).toString();
                    sharedPrefsEditor.putString("lockoutPeriods", json).commit();
                }
                break;
            }
            case "6.3.0": {
                String jsonLockouts = sharedPrefs.getString("lockoutPeriods", "");
                List<Lockout> list = new Gson().fromJson(jsonLockouts, new TypeToken<List<Lockout>>() {
                }.getType());
                if (list == null) list = new ArrayList<>();
                // Copies the former global paid-exit settings onto each lockout. The defaults are
                // true and "buy_paid_exit_3" when the keys were never stored.
                boolean showPaidExitPref = sharedPrefs.getBoolean("showPaidExit", true);
                String paidExitSkuPref = sharedPrefs.getString("paidExitSku", "buy_paid_exit_3");
                for (Lockout iterateLockout : list) {
                    iterateLockout.setAllowPaidExit(showPaidExitPref);
                    iterateLockout.setPaidExitSku(paidExitSkuPref);
                }
                json = new Gson().toJsonTree(list).toString();
                sharedPrefsEditor.putString("lockoutPeriods", json).commit();
                break;
            }
            case "6.2.0_final": {
                // Committed right away, before the check further down reads
                // allowProhibitedChangesWithPassword through sharedPrefs.
                if (sharedPrefs.getBoolean("passwordProtectUninstall", false))
                    sharedPrefsEditor.putBoolean("allowProhibitedChangesWithPassword", true).commit();

                String jsonUsageRules = sharedPrefs.getString("listUsageRules", "");
                List<UsageRule> listUsageRules = new Gson().fromJson(jsonUsageRules, new TypeToken<List<UsageRule>>() {
                }.getType());
                if (listUsageRules == null) listUsageRules = new ArrayList<>();
                // Applies only when preventChangesDuringUsageEnforcement was never stored and
                // password-allowed changes are off. One enabled rule that repeats every day is
                // enough to store false, and the break stops the search there.
                if (!sharedPrefs.contains("preventChangesDuringUsageEnforcement") && !sharedPrefs.getBoolean("allowProhibitedChangesWithPassword", false)) {
                    for (UsageRule iterateRule : listUsageRules) {
                        if (iterateRule.isEnabled() && Utils.isRuleRepeatingEveryDay(iterateRule)) {
                            //an enabled rule repeats every day, turn preventChangesDuringUsageEnforcement off
                            sharedPrefsEditor.putBoolean("preventChangesDuringUsageEnforcement", false);
                            break;
                        }
                    }
                }

                String jsonLockoutPeriods = sharedPrefs.getString("lockoutPeriods", "");
                List<Lockout> listLockouts = new Gson().fromJson(jsonLockoutPeriods, new TypeToken<List<Lockout>>() {
                }.getType());
                if (listLockouts == null) listLockouts = new ArrayList<>();
                // Moves each lockout's older flat app lists into AppList objects that keep the old
                // list names. Any non-empty pending change list raises the matching update flag
                // for the blocked or allowed app list, or for the blocked website list.
                for (Lockout iterateLockout : listLockouts) {
                    if (!iterateLockout.getListBlockedApps().isEmpty()) {
                        AppList migrateListAppListToBlock = new AppList(iterateLockout.getNameBlockedAppsList(), iterateLockout.getListBlockedApps());
                        iterateLockout.setAppListToBlock(migrateListAppListToBlock);
                    }
                    if (!iterateLockout.getListAllowedApps().isEmpty()) {
                        AppList migrateListAppListToAllow = new AppList(iterateLockout.getNameAllowedAppsList(), iterateLockout.getListAllowedApps());
                        iterateLockout.setAppListToAllow(migrateListAppListToAllow);
                    }
                    if (!iterateLockout.getListBlockedAppsToChangeTo().isEmpty()) {
                        iterateLockout.setUpdateAppListToBlock(true);
                    }
                    if (!iterateLockout.getListAllowedAppsToChangeTo().isEmpty()) {
                        iterateLockout.setUpdateAppListToAllow(true);
                    }
                    if (!iterateLockout.getWebsiteListToBlockToChangeTo().getListURLsAndKeywords().isEmpty()) {
                        iterateLockout.setUpdateWebsiteListToBlock(true);
                    }
                }
                // Not committed here; the single commit at the end of this case also carries the
                // usage rules and the preference put above.
                json = new Gson().toJsonTree(listLockouts).toString();
                sharedPrefsEditor.putString("lockoutPeriods", json);
                for (UsageRule iterateUsageRule : listUsageRules) {
                    if (!iterateUsageRule.getListAppsToMonitorScreenOn().isEmpty()) {
                        AppList migrateListAppListToMonitorScreenOn = new AppList(iterateUsageRule.getNameListAppsToMonitorScreenOn(), iterateUsageRule.getListAppsToMonitorScreenOn());
                        iterateUsageRule.setAppListToMonitorScreenOn(migrateListAppListToMonitorScreenOn);
                    }
                    if (!iterateUsageRule.getListAppsToMonitorLaunches().isEmpty()) {
                        AppList migrateListAppListToMonitorLaunches = new AppList(iterateUsageRule.getNameListAppsToMonitorLaunches(), iterateUsageRule.getListAppsToMonitorLaunches());
                        iterateUsageRule.setAppListToMonitorLaunches(migrateListAppListToMonitorLaunches);
                    }
                    if (!iterateUsageRule.getListAppsToMonitorScreenOnToChangeTo().isEmpty()) {
                        iterateUsageRule.setUpdateAppListToMonitorScreenOn(true);
                    }
                    if (!iterateUsageRule.getListAppsToMonitorLaunchesToChangeTo().isEmpty()) {
                        iterateUsageRule.setUpdateAppListToMonitorLaunches(true);
                    }
                }
                json = new Gson().toJsonTree(listUsageRules).toString();
                sharedPrefsEditor.putString("listUsageRules", json);
                sharedPrefsEditor.commit();
                break;
            }
            case "6.1.0": {
                // Converts the stored list of bare unlock timestamps into UnlockRecord objects
                // with null as the second argument. Committing the result replaces
                // listUnlockRecords; the old listUnlockTimes key is left in place.
                String jsonDurationBasedUnlockTimes = sharedPrefs.getString("listUnlockTimes", "");
                List<Long> listDurationBasedUnlockTimes = new Gson().fromJson(jsonDurationBasedUnlockTimes, new TypeToken<List<Long>>() {
                }.getType());
                if (listDurationBasedUnlockTimes == null)
                    listDurationBasedUnlockTimes = new ArrayList<>();
                List<UnlockRecord> listDurationBasedRecords = new ArrayList<>();
                for (Long iterateDurationBasedLong : listDurationBasedUnlockTimes) {
                    UnlockRecord iterateDurationBasedUnlockRecord = new UnlockRecord(iterateDurationBasedLong, null);
                    listDurationBasedRecords.add(iterateDurationBasedUnlockRecord);
                }
                json = new Gson().toJsonTree(listDurationBasedRecords).toString();
                sharedPrefsEditor.putString("listUnlockRecords", json).commit();
                break;
            }
            case "6.0.7": {
                String jsonLockoutPeriods = sharedPrefs.getString("lockoutPeriods", "");
                List<Lockout> listLockouts = new Gson().fromJson(jsonLockoutPeriods, new TypeToken<List<Lockout>>() {
                }.getType());
                if (listLockouts == null) listLockouts = new ArrayList<>();
                boolean list1LockoutsChanged = false;
                // Disables lockouts of type 1 or 3 that are enabled but that
                // Utils.isLockoutActive, called with true, reports as inactive.
                for (Lockout iterateLockout : listLockouts) {
                    int iterateType = iterateLockout.getType();
                    if (iterateLockout.isEnabled() && !Utils.isLockoutActive(iterateLockout, true) && (iterateType == 1 || iterateType == 3)) {
                        //disable enabled duration based lockouts that are not active
                        iterateLockout.setEnabled(false);
                        Utils.logDebug("LockMeOut.StartReceiver", "Disabled future duration based lockout " + iterateLockout.getUUID() + " that could have been scheduled in the future due to a bug");
                        list1LockoutsChanged = true;
                    }
                }
                if (list1LockoutsChanged) {
                    json = new Gson().toJsonTree(listLockouts).toString();
                    sharedPrefsEditor.putString("lockoutPeriods", json).commit();
                }
                break;
            }
        }
    }

    /**
     * Migrates the preferences file to device-protected storage, then runs each migration not yet
     * applied, in array order. When beingAlreadyAlteredFromCaller is true, the work is bracketed
     * by two broadcasts carrying sharedPrefsBeingAltered true and then false.
     */
    public static void runAppUpdatesIfNecessary(Context pkgContext, MultiProcessSharedPreferences sharedPrefs, boolean beingAlreadyAlteredFromCaller) {
        Utils.logDebug("LockMeOut.StartReceiver", "runAppUpdatesIfNecessary()");
        // This array alone fixes the run order. New migrations must be appended here and also
        // given a case in applyVersionUpdate, or they are only marked as done.
        String[] allUpdateVersionsArray = new String[]{"6.0.4", "6.0.7", "6.1.0", "6.2.0_final", "6.3.0", "6.3.4", "6.4.2", "6.5.1", "6.6.0", "6.6.4", "7.0.0", "7.0.5", "7.0.6", "7.0.7", "7.2.0", "7.2.0-beta40", "7.2.1", "7.2.5"};

        final String tagLogAppUpdate = "LockMeOut.StartReceiver";
        final String oldSharedPrefsName = "com.ralnora.lockmeout_preferences";
        Context deviceProtectedStorageContext = pkgContext.createDeviceProtectedStorageContext();
        // The move puts the file into device-protected storage, which Android makes readable
        // before the user first unlocks. That is the state in which LOCKED_BOOT_COMPLETED arrives.
        boolean moveSharedPrefsResult = deviceProtectedStorageContext.moveSharedPreferencesFrom(pkgContext, oldSharedPrefsName);

        // A failed move is only logged; the migrations still run.
        if (!moveSharedPrefsResult) {
            Utils.logWarning(tagLogAppUpdate, "Failed to migrate shared preferences.");
        }
        // Replaced after the move, so all reads and writes below go through an instance created
        // once the file has been relocated.
        sharedPrefs = new MultiProcessSharedPreferences(pkgContext.getApplicationContext());
        final MultiProcessSharedPreferencesEditor sharedPrefsEditor = sharedPrefs.createEditor(tagLogAppUpdate);

        // Announces that the preferences are about to change. The matching false broadcast at the
        // end is sent only on this same flag.
        if (beingAlreadyAlteredFromCaller) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("sharedPrefsBeingAltered", true);
            Utils.sendBroadcastWithExtras(pkgContext, "com.ralnora.lockmeout.INTENT_SHARED_PREFS_BEING_ALTERED", bundle);
        }

        // Read once before the loop, so the clear triggered by the first array entry is tracked by
        // resetting this local rather than by reading the key again.
        boolean loggedTimeFirstOpen = sharedPrefs.contains("timeFirstOpen");
        for (String iterateUpdateVersionName : allUpdateVersionsArray) {
            final String tagUpdatedToVersion = "updatedTo" + iterateUpdateVersionName;
            // A marker key "updatedTo" plus the version name, for example "updatedTo7.2.0",
            // records that a migration ran or was skipped on purpose.
            if (sharedPrefs.contains(tagUpdatedToVersion)) {
                Utils.logDebug("LockMeOut.StartReceiver", "Already updated to v" + iterateUpdateVersionName);
            } else {
                if (loggedTimeFirstOpen) {
                    // A missing marker for the oldest entry on an install that was already opened
                    // means data older than any supported migration. The editor is cleared, and
                    // every later version is then only marked, not migrated.
                    if (iterateUpdateVersionName.equals(allUpdateVersionsArray[0])) {
                        sharedPrefsEditor.clear();
                        loggedTimeFirstOpen = false;
                        Utils.logDebug("LockMeOut.StartReceiver", "Cleared sharedPrefsOLD due to very old version");
                    } else {
                        // Example: an opened install carrying markers up to "7.0.6" runs 7.0.7,
                        // 7.2.0, 7.2.0-beta40, 7.2.1 and 7.2.5 in that order, each seeing the data
                        // committed by the one before.
                        applyVersionUpdate(pkgContext, iterateUpdateVersionName, sharedPrefs, sharedPrefsEditor);
                        Utils.logDebug("LockMeOut.StartReceiver", "Updated to version " + iterateUpdateVersionName);
                    }
                } else
                    Utils.logDebug("LockMeOut.StartReceiver", "Haven't opened the app yet, setting update v" + iterateUpdateVersionName + " as present without running update");
                // Each unmarked version gets its marker committed here, whether its migration ran
                // or was skipped, so it is never considered again.
                sharedPrefsEditor.putBoolean(tagUpdatedToVersion, true).commit();
            }
        }

        if (beingAlreadyAlteredFromCaller) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("sharedPrefsBeingAltered", false);
            Utils.sendBroadcastWithExtras(pkgContext, "com.ralnora.lockmeout.INTENT_SHARED_PREFS_BEING_ALTERED", bundle);
        }
    }

    @Override
    public void onReceive(Context pkgContext, Intent intent) {
        String receivedIntentAction = intent.getAction();

        // Any other action, or an intent with no action, returns before touching preferences.
        if (receivedIntentAction == null ||
                !(receivedIntentAction.equals(Intent.ACTION_MY_PACKAGE_REPLACED) ||
                        receivedIntentAction.equals("android.intent.action.LOCKED_BOOT_COMPLETED"))
        )
            return;

        Utils.logDebug("LockMeOut.StartReceiver", "Receiving intent: " + receivedIntentAction);

        MultiProcessSharedPreferences sharedPrefs = new MultiProcessSharedPreferences(pkgContext.getApplicationContext());
        final MultiProcessSharedPreferencesEditor sharedPrefsEditor = sharedPrefs.createEditor("LockMeOut.StartReceiver");

        // Runs before anything is read so the lists loaded below already have the migrated format.
        runAppUpdatesIfNecessary(pkgContext, sharedPrefs, true);
        List<Lockout> listLockouts;

        String jsonLockoutPeriods = sharedPrefs.getString("lockoutPeriods", "");
        listLockouts = new Gson().fromJson(jsonLockoutPeriods, new TypeToken<List<Lockout>>() {
        }.getType());
        if (listLockouts == null) listLockouts = new ArrayList<>();

        // The full refresh and alarm scheduling happen only on a locked boot. A package
        // replacement goes straight to the clock and service steps.
        if (receivedIntentAction.equals("android.intent.action.LOCKED_BOOT_COMPLETED")) {
            List<UsageRule> listUsageRules;
            String jsonListRules = sharedPrefs.getString("listUsageRules", "");
            listUsageRules = new Gson().fromJson(jsonListRules, new TypeToken<List<UsageRule>>() {
            }.getType());
            if (listUsageRules == null) listUsageRules = new ArrayList<>();

            List<AppList> listLists;
            String jsonLists = sharedPrefs.getString("jsonListAppLists", "");
            listLists = new Gson().fromJson(jsonLists, new TypeToken<List<AppList>>() {
            }.getType());
            if (listLists == null) listLists = new ArrayList<>();

            List<WebsiteList> listWebsiteLists;
            String jsonWebsiteLists = sharedPrefs.getString("jsonListWebsiteLists", "");
            listWebsiteLists = new Gson().fromJson(jsonWebsiteLists, new TypeToken<List<WebsiteList>>() {
            }.getType());
            if (listWebsiteLists == null) listWebsiteLists = new ArrayList<>();

            List<LockoutLocationList> listLocationLists;
            String jsonLocationLists = sharedPrefs.getString("jsonListLocationLists", "");
            listLocationLists = new Gson().fromJson(jsonLocationLists, new TypeToken<List<LockoutLocationList>>() {
            }.getType());
            if (listLocationLists == null) listLocationLists = new ArrayList<>();

            boolean dailyLockingWhileUnlocking = sharedPrefs.getBoolean("dailyLocking", true);

            // Passes every list plus the change-protection settings, each with its default when
            // the key is missing. The result picks what to write: 2 or 3 makes the usage rules be
            // written here, and 1 or 3 makes the lockouts be written after the times refresh
            // below.
            int changesMadeUpdateTask = Utils.updatePendingLists(pkgContext, listLockouts, listUsageRules, listLists, listWebsiteLists, listLocationLists, dailyLockingWhileUnlocking, sharedPrefs.getBoolean("usageBasedLockoutsEnabled", true), sharedPrefs.getBoolean("preventChangesDuringUsageEnforcement", true), sharedPrefs.getBoolean("preventChangesScheduled", true), sharedPrefs.getInt("preventChangesScheduledMinutesPrior", 30), sharedPrefs.getBoolean("preventChangesDuringTime", false), sharedPrefs.getInt("preventChangesDuringTimeStartHour", 7), sharedPrefs.getInt("preventChangesDuringTimeStartMinute", 0), sharedPrefs.getInt("preventChangesDuringTimeEndHour", 23), sharedPrefs.getInt("preventChangesDuringTimeEndMinute", 0), sharedPrefs.getBoolean("allowProhibitedChangesWithPassword", false));
            if (changesMadeUpdateTask > 0) {
                String json;
                if (changesMadeUpdateTask == 2 || changesMadeUpdateTask == 3) {
                    json = new Gson().toJsonTree(listUsageRules).toString();
                    sharedPrefsEditor.putString("listUsageRules", json);
                }
                // Commits any pending puts whenever updatePendingLists reported a change,
                // including a result of 1, where no usage rule put was made.
                sharedPrefsEditor.commit();
            }

            boolean additionalChangesMadeUpdateAllLockoutTimes = Utils.updateAllLockoutTimes(listLockouts, false);
            // Lockouts are serialized only after updateAllLockoutTimes, so a single write carries
            // changes from both updatePendingLists and the time refresh.
            if (additionalChangesMadeUpdateAllLockoutTimes || changesMadeUpdateTask == 1 || changesMadeUpdateTask == 3) {
                String json;
                json = new Gson().toJsonTree(listLockouts).toString();
                sharedPrefsEditor.putString("lockoutPeriods", json).commit();
            }

            // Scheduled from the refreshed list, using the same dailyLocking value passed to
            // updatePendingLists.
            Utils.scheduleLockoutAlarm(pkgContext, listLockouts, dailyLockingWhileUnlocking);
        }
        Utils.logDebug("LockMeOut.StartReceiver", "Updating difference between clocks and boot count");
        long elapsedRealTime = SystemClock.elapsedRealtime();
        // Stores the wall clock minus the time since boot. For example, a wall clock of 10,000,000
        // ms and an elapsed time of 4,000 ms give 9,996,000 ms, so later readings can turn elapsed
        // time back into wall time.
        sharedPrefsEditor.putLong("clockDifferenceMS", System.currentTimeMillis() - elapsedRealTime);
        sharedPrefsEditor.putInt("bootCount", Utils.getBootCount(pkgContext));
        sharedPrefsEditor.commit();
        // Both activity flags are reset to false at boot or reinstall, and each is written only
        // when it is currently true.
        if (sharedPrefs.getBoolean("activityOpenedThatCanWriteToSamePrefs", false)) {
            sharedPrefsEditor.putBoolean("activityOpenedThatCanWriteToSamePrefs", false).commit();
        }
        if (sharedPrefs.getBoolean("activityReadyToWriteToSamePrefs", false)) {
            sharedPrefsEditor.putBoolean("activityReadyToWriteToSamePrefs", false).commit();
        }

        // Nothing is started or restored until the app has been opened at least once.
        if (sharedPrefs.contains("timeFirstOpen")) {
            // With usage monitoring off and no active lockout, the service is not started. Do Not
            // Disturb and the ringer are put back only if their saved keys show they were changed.
            if (!sharedPrefs.getBoolean("monitorUsage", true) && Utils.getActiveLockoutsAll(listLockouts, sharedPrefs.getBoolean("dailyLocking", true)).isEmpty()) {
                //no reason to start the service, turn off DND and restore the ringer mode
                if (sharedPrefs.contains("interruptionFilterDND")) {
                    Utils.logDebug("LockMeOut.StartReceiver", "Turning off DND");
                    Utils.setDoNotDisturb(pkgContext, false);
                    // The key is removed after turning DND off, so the next run does not try
                    // again.
                    sharedPrefsEditor.removeKey("interruptionFilterDND").commit();
                }
                if (sharedPrefs.contains("originalRingerMode")) {
                    Utils.logDebug("LockMeOut.StartReceiver", "Restoring ringer mode");
                    // Restores the saved ringer mode, or the normal mode if the value cannot be
                    // read, then removes the key.
                    Utils.setRingerAndVolume(pkgContext, false, sharedPrefs.getInt("originalRingerMode", AudioManager.RINGER_MODE_NORMAL));
                    sharedPrefsEditor.removeKey("originalRingerMode").commit();
                }
            } else {
                Utils.logDebug("LockMeOut.StartReceiver", "Starting MonitorService!");
                // The extra tells the service that lockout times are already up to date. It is set
                // the same way after a package replacement, where this method did not refresh
                // them.
                Intent service = new Intent(pkgContext, MonitorService.class)
                        .putExtra("lockoutTimesAlreadyUpdated", true);
                // From Android 8.0, a background start has to use startForegroundService; older
                // versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    pkgContext.startForegroundService(service);
                } else {
                    pkgContext.startService(service);
                }
            }
        }
    }
}
