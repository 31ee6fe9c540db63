/*
 * Lets the user pick a set of apps for one of five list kinds chosen by an integer argument. The
 * picked set can start from a saved named list or be saved as one. On creation it reads lockouts,
 * usage rules, named lists and excluded apps from multi-process shared preferences. It shows the
 * current selection at once, then loads every installed app on a background task and switches to a
 * full, filterable list. The select-all box, the dropdown and the public tryAddApp and
 * tryRemoveApp put each change to the hosting activity through confirmChange, which can veto it.
 * Save updates the named lists, writes the edited list back and carries name or selection changes
 * into every lockout and usage rule that shares the list name.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import app.lockout.adapter.AppsListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Works in two phases tracked by loadedAllInstalledApps. Before the background load finishes, the
 * adapter shows listAppsShownWhileGettingInstalledApps. Afterwards it shows listAppsDisplayed, a
 * filtered and sorted view of listAllApps.
 */
public class ChooseAppsDialog extends CustomAppCompatDialogFragment {

    private static final String LOG_TAG = "LockMeOut.ChooseAppsDialog";

    /**
     * 3 is the only value with no owning lockout, and 4 and 5 are the only values that also
     * resolve usageRule.
     */
    private int listType; //1=allow, 2=block, 3=exclude, 4=usage screen on, 5=usage launches
    /**
     * Taken from listLockouts by equality with a Lockout built from the UUID argument. It stays
     * null for list type 3, and on Save it is edited in place, so changes land in listLockouts.
     */
    private Lockout lockout;
    private UsageRule usageRule; //if listType is a usage rule list

    /**
     * The selection the dialog opened with. Save compares against it by size and containsAll to
     * decide whether the selection changed.
     */
    private List<AppListItem> originalApps;
    /**
     * Named lists from preferences, sorted by name ignoring case. Dropdown position p maps to
     * index p-1 because position 0 is the header entry.
     */
    private List<AppList> appLists;
    private AppsListAdapter appsAdapter;
    private List<AppListItem> listAllApps; //all installed apps if they're all loaded, otherwise just the selection list loaded
    private List<AppListItem> listAppsDisplayed; //from listAllApps that are shown, after filtering
    private List<AppListItem> listAppsShownWhileGettingInstalledApps; //temporary list for what's shown while getting all installed apps
    /**
     * Apps of the current source list: the original selection, or the list picked in the dropdown.
     * After the full load their enabled flags are copied onto listAllApps; before it, this is the
     * unfiltered source of the temporary list.
     */
    private List<AppListItem> listAppsLoadedFromAppList;
    /**
     * Every list method branches on this flag. It is set only in onPostExecute or when a saved
     * full list is restored, and nothing sets it back to false.
     */
    private boolean loadedAllInstalledApps = false;
    /**
     * Both stored collections are edited in place on Save and handed back whole to the hosting
     * activity as JSON.
     */
    private List<Lockout> listLockouts;
    private List<UsageRule> listUsageRules;

    /**
     * Dropdown labels: the header string at index 0, then each appLists name in the same order.
     */
    private List<String> listNames;
    /**
     * Last accepted dropdown position. A vetoed pick reverts the label to it, and it is saved in
     * instance state with the full list.
     */
    private int spinnerSaved = 0;

    private View viewRoot;
    private View viewAnchor; //passed to the activity when checking whether a change is allowed
    private RecyclerView viewAppsList;
    private EditText textEditName, textEditSearch;
    private TextView textTitle, textCancel, textSave;
    private CheckBox checkBoxSelectAll;
    private MaterialAutoCompleteTextView spinnerAppLists;

    /**
     * The second argument is parsed as a UUID in onCreateDialog when dialogType is not 3. For type
     * 3 it is never read.
     */
    public static ChooseAppsDialog newInstance(int dialogType, String jsonAppList) {
        Bundle args = new Bundle();
        args.putInt("id", dialogType);
        args.putString("lockoutUUIDString", jsonAppList);
        ChooseAppsDialog frag = new ChooseAppsDialog();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Gson returns null for empty input, so null is replaced with an empty mutable list that
     * callers can add to and remove from.
     */
    private List<AppListItem> parseAppList(String jsonString) {
        List<AppListItem> apps = new Gson().fromJson(jsonString, new TypeToken<List<AppListItem>>() {
        }.getType());

        if (apps == null) {
            apps = new ArrayList<AppListItem>();
        }

        return apps;
    }

    /**
     * Collects the enabled items from listAllApps after the full load, or from
     * listAppsLoadedFromAppList before it. The item appended to the temporary list is never in
     * listAppsLoadedFromAppList, so it is never reported. Callers round-trip the JSON through
     * parseAppList to get new objects they can edit without touching the items on screen.
     */
    private String getSelectedAppsJson() {
        List<AppListItem> listSelectAppsDisplayed = new ArrayList<AppListItem>();
        if (loadedAllInstalledApps) {
            listSelectAppsDisplayed.addAll(listAllApps);
        } else {
            listSelectAppsDisplayed.addAll(listAppsLoadedFromAppList);
        }

        List<AppListItem> listSelectApps = new ArrayList<AppListItem>();
        for (AppListItem app : listSelectAppsDisplayed) {
            if (app.isEnabled()) {
                listSelectApps.add(app);
            }
        }

        return new Gson().toJsonTree(listSelectApps).toString();
    }

    /**
     * toggleEnabled only flips state, so each item is tested before the call. Before the full load
     * only the temporary list is touched.
     */
    private void checkAllApps() {
        Utils.logDebug(LOG_TAG, "checkAllApps()");
        if (loadedAllInstalledApps) {
            for (AppListItem item : listAllApps) {
                if (!item.isEnabled()) {
                    item.toggleEnabled();
                }
            }
        } else {
            for (AppListItem item : listAppsShownWhileGettingInstalledApps) {
                if (!item.isEnabled()) {
                    item.toggleEnabled();
                }
            }
        }
    }

    /**
     * Used for bulk unchecking from the select-all box, from a header pick in the dropdown after
     * the full load, and from onPostExecute.
     */
    private void uncheckAllApps() {
        Utils.logDebug(LOG_TAG, "uncheckAllApps()");
        if (loadedAllInstalledApps) {
            for (AppListItem item : listAllApps) {
                if (item.isEnabled()) {
                    item.toggleEnabled();
                }
            }
        } else {
            for (AppListItem item : listAppsShownWhileGettingInstalledApps) {
                if (item.isEnabled()) {
                    item.toggleEnabled();
                }
            }
        }
    }

    /**
     * Sorts in place in two passes. First it sorts by app name ignoring case, then it copies
     * enabled items followed by disabled ones, each group keeping alphabetical order. Example: [b
     * off, A on, c on] sorts to [A on, b off, c on] and ends as [A on, c on, b off].
     */
    private void sortApps(List<AppListItem> listApps) {
        Collections.sort(listApps, new Comparator<AppListItem>() {
            @Override
            public int compare(AppListItem app1, AppListItem app2) {
                return app1.getAppName().compareToIgnoreCase(app2.getAppName());
            }
        });

        // enabled apps first, then the rest
        List<AppListItem> listTemp = new ArrayList<AppListItem>();
        for (AppListItem item : listApps) {
            if (item.isEnabled()) {
                listTemp.add(item);
            }
        }
        for (AppListItem item : listApps) {
            if (!item.isEnabled()) {
                listTemp.add(item);
            }
        }

        // Refilled in place rather than replaced, so the caller's list object, the one given to
        // the adapter's constructor, keeps its identity.
        listApps.clear();
        listApps.addAll(listTemp);
    }

    /**
     * Rebuilds the visible list from its unfiltered source, listAllApps or
     * listAppsLoadedFromAppList. It keeps items whose lower-cased name contains the lower-cased
     * query, or whose package name as stored contains it. Example: the query "Map" becomes "map"
     * and matches the name "Maps". With update false the caller handles the refresh itself.
     */
    private void filterBySearchText(boolean update) {
        Utils.logDebug(LOG_TAG, "filterBySearchText()");
        String textQuery = textEditSearch.getText().toString().toLowerCase();

        if (loadedAllInstalledApps) {
            listAppsDisplayed.clear();
        } else {
            listAppsShownWhileGettingInstalledApps.clear();
        }

        if (textQuery.isEmpty()) {
            if (loadedAllInstalledApps) {
                listAppsDisplayed.addAll(listAllApps);
            } else {
                listAppsShownWhileGettingInstalledApps.addAll(listAppsLoadedFromAppList);
            }
        } else {
            List<AppListItem> listAppsToFilter = new ArrayList<AppListItem>();
            if (loadedAllInstalledApps) {
                listAppsToFilter.addAll(listAllApps);
            } else {
                listAppsToFilter.addAll(listAppsLoadedFromAppList);
            }

            for (AppListItem item : listAppsToFilter) {
                if (item.getAppName().toLowerCase().contains(textQuery) || item.getPackageName().contains(textQuery)) {
                    if (loadedAllInstalledApps) {
                        listAppsDisplayed.add(item);
                    } else {
                        listAppsShownWhileGettingInstalledApps.add(item);
                    }
                }
            }
        }

        // After the full load only sorting is needed. Before it, sorting comes first so the
        // appended placeholder item stays the last row.
        if (loadedAllInstalledApps) {
            sortApps(listAppsDisplayed);
        } else {
            sortApps(listAppsShownWhileGettingInstalledApps);
            listAppsShownWhileGettingInstalledApps.add(new AppListItem("", "zzzzzzzz_packageNamePlaceHolderForProgress", false));
        }

        if (update) {
            appsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the selection that would result from adding appToAdd and asks the host through
     * confirmChange. It returns true when the host does not veto. The item is appended even if an
     * equal one is already present.
     */
    public boolean tryAddApp(AppListItem appToAdd) {
        List<AppListItem> listNewAppsToCheck = parseAppList(getSelectedAppsJson());
        listNewAppsToCheck.add(appToAdd);

        boolean canAddApp = !confirmChange(getActivity(), listType, listNewAppsToCheck, true);
        return canAddApp;
    }

    /**
     * Same check for unchecking. List.remove drops the first element equal to appToRemove under
     * AppListItem.equals from a deserialized copy, since the copy holds different objects.
     */
    public boolean tryRemoveApp(AppListItem appToRemove) {
        List<AppListItem> listNewAppsToCheck = parseAppList(getSelectedAppsJson());
        listNewAppsToCheck.remove(appToRemove);

        boolean canRemoveApp = !confirmChange(getActivity(), listType, listNewAppsToCheck, true);
        return canRemoveApp;
    }

    /**
     * Returns true when the change is vetoed, so callers invert it. It dispatches on the exact
     * runtime class of context: EditLockoutActivity receives the list type and the change flag,
     * OptionsActivity only the new list. Any other host, including a subclass of either, gets
     * false, meaning allowed.
     */
    private boolean confirmChange(Context context, int dialogType, List<AppListItem> listNewApps, boolean changeHappened) {
        Class activity = context.getClass();
        if (activity.equals(EditLockoutActivity.class)) {
            return ((EditLockoutActivity) context).checkUsageRuleChange(viewAnchor, dialogType, listNewApps, changeHappened);
        } else if (activity.equals(OptionsActivity.class)) {
            return ((OptionsActivity) context).canExcludeApps(viewAnchor, listNewApps);
        }
        return false;
    }

    /**
     * Makes listAllApps mirror the source list. An app found in listAppsLoadedFromAppList by
     * indexOf, and so by AppListItem.equals, takes that item's enabled state; any other app is
     * disabled. With an empty source list every app ends unchecked.
     */
    private void modifyListAllAppsWithLoadedApps() {
        Utils.logDebug(LOG_TAG, "modifyListAllAppsWithLoadedApps()");
        //update entire list of apps with what's loaded from the selected applist
        boolean enabled = false;
        for (AppListItem app : listAllApps) {
            int indexOfApp = listAppsLoadedFromAppList.indexOf(app);
            if (indexOfApp != -1) { //loaded app list contains app
                enabled = listAppsLoadedFromAppList.get(indexOfApp).isEnabled();
                if (app.isEnabled() != enabled) {
                    app.toggleEnabled();
                }
            } else if (app.isEnabled()) {
                app.toggleEnabled();
            }
        }
        //uninstalled apps won't be in listAllApps, but they can be in listAppsLoadedFromAppList, so add copies of them
        if (!listAllApps.containsAll(listAppsLoadedFromAppList)) {
            Utils.logDebug(LOG_TAG, "listAllApps doesn't contain all listAppsLoadedFromAppList (uninstalled apps), will add them now");
            for (AppListItem app : listAppsLoadedFromAppList) {
                if (!listAllApps.contains(app)) {
                    Utils.logDebug(LOG_TAG, "Adding " + app.getAppName() + ", enabled: " + app.isEnabled());
                    // A new item is added rather than the loaded one, so toggling it on screen
                    // acts on a separate instance from the one held in appLists or originalApps.
                    AppListItem newApp = new AppListItem(app);
                    listAllApps.add(newApp);
                    // When called from onPostExecute the flag is still false, and
                    // listAppsDisplayed is filled from listAllApps right afterwards, so the new
                    // item is not added twice.
                    if (loadedAllInstalledApps) {
                        listAppsDisplayed.add(newApp);
                    }
                }
            }
        }
    }

    /**
     * Passing false to setText stops the AutoCompleteTextView from filtering its dropdown on this
     * programmatic change.
     */
    public void resetSpinnerSelection() {
        spinnerAppLists.setText(listNames.get(0), false);
        spinnerSaved = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only after the background load. Otherwise nothing is stored, and a re-created
        // dialog rebuilds from preferences and loads the installed apps again.
        if (loadedAllInstalledApps) {
            outState.putString("jsonListAllApps", new Gson().toJsonTree(listAllApps).toString());
            outState.putInt("spinnerIndex", spinnerSaved);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Reads all state, builds the views, starts the background load when needed and wires every
     * listener. The listeners close over context and sharedPreferences.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug(LOG_TAG, "onCreateDialog()");
        super.onCreateDialog(savedInstanceState);

        final Context context = getActivity();
        // Also read again on Save for the change-prevention settings passed to the Utils checks.
        final PreferencesProvider.MultiProcessSharedPreferences sharedPreferences = new PreferencesProvider.MultiProcessSharedPreferences(context.getApplicationContext());

        Bundle args = this.getArguments();
        listType = args.getInt("id");
        String jsonAppList = args.getString("lockoutUUIDString");

        // Missing or empty JSON falls back to an empty list here and in the reads below.
        String listLockoutsString = sharedPreferences.getString("lockoutPeriods", "");
        listLockouts = new Gson().fromJson(listLockoutsString, new TypeToken<List<Lockout>>(){}.getType());
        if (listLockouts == null) {
            listLockouts = new ArrayList<Lockout>();
        }

        String listUsageRulesString = sharedPreferences.getString("listUsageRules", "");
        listUsageRules = new Gson().fromJson(listUsageRulesString, new TypeToken<List<UsageRule>>(){}.getType());
        if (listUsageRules == null) {
            listUsageRules = new ArrayList<UsageRule>();
        }

        // The lockout must exist in listLockouts, matched by Lockout.equals; otherwise indexOf
        // gives -1 and get throws IndexOutOfBoundsException.
        if (listType != 3) {
            lockout = new Lockout(UUID.fromString(jsonAppList));
            lockout = listLockouts.get(listLockouts.indexOf(lockout));

            // The usage rule is resolved the same way, by equality with a UsageRule built from the
            // lockout's usage rule UUID.
            if (listType == 4 || listType == 5) { //usage rule
                usageRule = new UsageRule(lockout.getUsageRuleUUID());
                usageRule = listUsageRules.get(listUsageRules.indexOf(usageRule));
            }
        }

        // For type 3 this empty AppList is never replaced. The exclude list instead preselects the
        // dropdown through Utils.findMatchingAppList below.
        AppList originalAppList = new AppList("", new ArrayList<AppListItem>());
        if (listType == 1) {
            originalAppList = lockout.getAppListToAllow();
            originalApps = originalAppList.getListApps();
        } else if (listType == 2) {
            originalAppList = lockout.getAppListToBlock();
            originalApps = originalAppList.getListApps();
        } else if (listType == 4) { //usage rule
            originalAppList = usageRule.getAppListToMonitorScreenOn();
            originalApps = originalAppList.getListApps();
        } else if (listType == 5) { //usage rule
            originalAppList = usageRule.getAppListToMonitorLaunches();
            originalApps = originalAppList.getListApps();
        } else { //excluded app list
            // Type 3 reads the excluded apps from preferences as a bare item list with no name.
            originalApps = new Gson().fromJson(sharedPreferences.getString("appsExcludedFromMonitoring", ""), new TypeToken<List<AppListItem>>(){}.getType());
        }
        if (originalApps == null) {
            originalApps = new ArrayList<AppListItem>();
        }

        listAppsDisplayed = new ArrayList<AppListItem>();
        listAppsShownWhileGettingInstalledApps = new ArrayList<AppListItem>();
        listAppsLoadedFromAppList = new ArrayList<AppListItem>();
        String jsonListSelectApps = "";
        jsonListSelectApps = sharedPreferences.getString("jsonListAppLists", "");
        appLists = new Gson().fromJson(jsonListSelectApps, new TypeToken<List<AppList>>() {
        }.getType());
        if (appLists == null) {
            appLists = new ArrayList<AppList>();
        }

        Comparator<AppList> byName = new Comparator<AppList>() {
            @Override
            public int compare(final AppList item1, final AppList item2) {
                return item1.getName().compareToIgnoreCase(item2.getName());
            }
        };
        // Sorted before listNames is built and before any index is taken, so index i in appLists
        // always matches dropdown position i+1.
        Collections.sort(appLists, byName);

        // listAllApps is what is loaded when the full list of installed apps is loaded
        // if it's not null, means creating the dialog again, with a saved list of all apps
        // else need to create an initial placeholder list and load from the app list from config
        String jsonListAllApps = savedInstanceState == null ? null : savedInstanceState.getString("jsonListAllApps");
        // A non-empty saved string means the dialog is being re-created after a finished load. The
        // full list comes back with its check states and no background task is started.
        if (jsonListAllApps != null && !jsonListAllApps.isEmpty()) {
            Utils.logDebug(LOG_TAG, "Adding all apps from saved list");
            listAllApps = new Gson().fromJson(jsonListAllApps, new TypeToken<List<AppListItem>>() {
            }.getType());
            // The position is saved only together with the full list, so it is read only in this
            // branch.
            spinnerSaved = savedInstanceState.getInt("spinnerIndex");
            // If Gson yields null, the flag stays false and the normal background load runs.
            if (listAllApps == null) {
                listAllApps = new ArrayList<AppListItem>();
            } else {
                loadedAllInstalledApps = true;
            }
        } else {
            Utils.logDebug(LOG_TAG, "No saved list of all apps");

            // Seeded with the current selection, so the loader skips these packages and keeps
            // their items with their enabled state.
            listAllApps = new ArrayList<AppListItem>(originalApps);

            if (listType == 3) { // if exclude list, have to try to find saved list with same selection of apps
                AppList selectedList = Utils.findMatchingAppList(originalApps, appLists);
                if (selectedList != null) {
                    spinnerSaved = appLists.indexOf(selectedList) + 1; //the savedIndex has to include + 1 for the header option
                }
            } else if(appLists.contains(originalAppList)) {
                spinnerSaved = appLists.indexOf(originalAppList) + 1; //the savedIndex has to include + 1 for the header option
            }
        }

        listNames = new ArrayList<String>();
        listNames.add(getString(R.string.choose_list));
        for (AppList appList : appLists) {
            listNames.add(appList.getName());
        }

        viewRoot = View.inflate(context, R.layout.dialog_choose_apps, null);
        viewAppsList = (RecyclerView) viewRoot.findViewById(R.id.choose_apps_dialog_list);
        textTitle = (TextView) viewRoot.findViewById(R.id.choose_apps_dialog_title);
        textCancel = (TextView) viewRoot.findViewById(R.id.choose_apps_dialog_cancel);
        textSave = (TextView) viewRoot.findViewById(R.id.choose_apps_dialog_save);
        textEditName = (EditText) viewRoot.findViewById(R.id.choose_apps_dialog_edit_name);
        textEditSearch = (EditText) viewRoot.findViewById(R.id.choose_apps_dialog_edit_search);
        checkBoxSelectAll = (CheckBox) viewRoot.findViewById(R.id.select_all_checkbox);
        spinnerAppLists = (MaterialAutoCompleteTextView) viewRoot.findViewById(R.id.choose_apps_dialog_dropdown);
        // viewAnchor is only passed on to the host activities inside confirmChange.
        viewAnchor = viewRoot.findViewById(2131296883);

        //set dialog text
        int titleId = listType == 2 ? R.string.list_of_apps_to_block : listType == 1 ? R.string.list_of_apps_to_allow :
                listType == 4 || listType == 5 ? R.string.list_of_apps_to_monitor : R.string.list_of_apps_to_exclude;
        // Type 2 is block, 1 is allow, 4 or 5 is monitor, and anything else, meaning 3, is
        // exclude.
        textTitle.setText(titleId);
        textCancel.setText(R.string.cancel);
        textSave.setText(R.string.save);
        // The box is made visible in onPostExecute once the full list exists.
        if (loadedAllInstalledApps) {
            checkBoxSelectAll.setVisibility(View.VISIBLE);
        } else {
            checkBoxSelectAll.setVisibility(View.GONE);
        }

        // Set up the recycler view
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        viewAppsList.setLayoutManager(linearLayoutManager);

        if (loadedAllInstalledApps) {
            // Restored case: the displayed list starts as listAllApps in its saved order, with no
            // filtering applied yet.
            listAppsDisplayed.addAll(listAllApps);
            appsAdapter = new AppsListAdapter(context, listAppsDisplayed, this);
        } else {
            // The background task only appends to listAllApps. Flag changes, adapter swaps and
            // view updates wait for onPostExecute on the main thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Utils.logDebug(LOG_TAG, "doInBackground() - loading all apps in background");

                    List<ApplicationInfo> listInstalledApps = Utils.getInstalledApplications(context, true);
                    PackageManager packageManager = context.getPackageManager();
                    AppListItem app;
                    for (ApplicationInfo applicationInfo : listInstalledApps) {
                        // Each installed app starts disabled with its label as name. The contains
                        // check uses AppListItem.equals to skip packages already in the seeded
                        // selection.
                        app = new AppListItem(applicationInfo.packageName, applicationInfo.loadLabel(packageManager).toString(), false);
                        //skip apps already in the list, and this app itself for allow and block lists
                        if (!listAllApps.contains(app) && !((listType == 1 || listType == 2) && app.getPackageName().equals("com.ralnora.lockmeout"))) {
                            listAllApps.add(app);
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    Utils.logDebug(LOG_TAG, "onPostExecute() - finished loading all apps in background");

                    // The task can finish after the dialog was dismissed or removed, and then it
                    // changes nothing.
                    if (!isAdded() || isRemoving()) {
                        Utils.logDebug(LOG_TAG, "Dialog is no longer showing!");
                        return;
                    }

                    if (listAppsShownWhileGettingInstalledApps.isEmpty()) {
                        Utils.logDebug(LOG_TAG, "listAppsShownWhileGettingInstalledApps is empty, unchecking all apps");
                        uncheckAllApps();
                    } else {
                        Utils.logDebug(LOG_TAG, "modifying listAllApps with loaded apps");
                        // Copies the check states chosen while loading onto listAllApps. A header
                        // pick made while loading has emptied listAppsLoadedFromAppList, so this
                        // disables every app.
                        modifyListAllAppsWithLoadedApps();
                    }
                    // Fill the displayed list before setting the flag, then set the flag before
                    // filtering, because filterBySearchText reads it and would otherwise rebuild
                    // the temporary list.
                    listAppsDisplayed.addAll(listAllApps);
                    loadedAllInstalledApps = true;

                    // With no query the whole list is just sorted. With one,
                    // filterBySearchText(false) rebuilds listAppsDisplayed from listAllApps, and
                    // the new adapter below shows the result without a notify.
                    if (textEditSearch.getText().toString().isEmpty()) {
                        sortApps(listAppsDisplayed);
                    } else {
                        filterBySearchText(false);
                    }
                    // Replaces the adapter that was bound to the temporary list.
                    appsAdapter = new AppsListAdapter(context, listAppsDisplayed, ChooseAppsDialog.this);
                    viewAppsList.setAdapter(appsAdapter);

                    checkBoxSelectAll.setVisibility(View.VISIBLE);
                }
            }.execute();

            // The source list and the temporary list start with the same item objects from
            // originalApps. Checks made on screen during loading are therefore what
            // getSelectedAppsJson reads.
            if (!originalApps.isEmpty()) {
                listAppsLoadedFromAppList.addAll(originalApps);
                listAppsShownWhileGettingInstalledApps.addAll(originalApps);
                sortApps(listAppsShownWhileGettingInstalledApps);
            }
            // The placeholder is appended even when there is no selection, so before the load the
            // list always has at least this one row.
            listAppsShownWhileGettingInstalledApps.add(new AppListItem("", "zzzzzzzz_packageNamePlaceHolderForProgress", false));
            appsAdapter = new AppsListAdapter(context, listAppsShownWhileGettingInstalledApps, this);
        }
        // Binds whichever adapter was created above. In the loading case, onPostExecute swaps it
        // later.
        viewAppsList.setAdapter(appsAdapter);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, R.layout.spinner_dropdown_apps, listNames);
        spinnerAppLists.setAdapter(spinnerAdapter);

        // A preselected position restores both the label and the name field from appLists at
        // position-1. Example: spinnerSaved 3 shows listNames[3] and appLists[2]'s name.
        if (spinnerSaved != 0) {
            spinnerAppLists.setText(listNames.get(spinnerSaved), false);
            textEditName.setText(appLists.get(spinnerSaved - 1).getName());
        } else {
            resetSpinnerSelection();
        }

        spinnerAppLists.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard whenever the dropdown is tapped.
                Utils.hideKeyboard(context, viewRoot);
            }
        });
        // Picking an entry replaces the whole selection. The host is asked first with that list's
        // apps, or an empty list for the header. On a veto the label reverts to the last accepted
        // position and nothing else changes.
        spinnerAppLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Utils.logDebug(LOG_TAG, "onItemClick, position: " + position);

                AppList selectionAppList = null;
                List<AppListItem> selectionApps;
                if (position > 0) { //0 is for blank list
                    selectionAppList = appLists.get(position-1);
                }
                if (selectionAppList == null) {
                    selectionApps = new ArrayList<AppListItem>();
                } else {
                    selectionApps = selectionAppList.getListApps();
                }

                boolean noChangeAllowed = confirmChange(context, listType, selectionApps, true);
                if (noChangeAllowed) {
                    Utils.logDebug(LOG_TAG, "Dropdown change not allowed");
                    spinnerAppLists.setText(listNames.get(spinnerSaved), false);
                    return;
                }
                spinnerSaved = position;

                // Emptied in both cases, so after a header pick the source list is empty, which
                // leaves nothing checked.
                listAppsLoadedFromAppList.clear();
                if (position == 0) {
                    Utils.logDebug(LOG_TAG, "Selected position 0 for blank list to clear selection");
                    if (loadedAllInstalledApps) {
                        uncheckAllApps();
                    } else {
                        listAppsShownWhileGettingInstalledApps.clear();
                    }
                    textEditName.setText("");
                } else {
                    // These are the item objects held in appLists. Before the full load the
                    // temporary list shows them directly, so checks act on them; after it,
                    // modifyListAllAppsWithLoadedApps only copies their states.
                    listAppsLoadedFromAppList.addAll(selectionApps);
                    Utils.logDebug(LOG_TAG, "Loaded list " + (selectionAppList == null ? "null" : selectionAppList.getName()) + " of size: " + listAppsLoadedFromAppList.size());
                    if (loadedAllInstalledApps) {
                        modifyListAllAppsWithLoadedApps();
                    } else {
                        listAppsShownWhileGettingInstalledApps.clear();
                        listAppsShownWhileGettingInstalledApps.addAll(listAppsLoadedFromAppList);
                    }
                    textEditName.setText(selectionAppList.getName());
                }

                // The temporary list was rebuilt above, so the placeholder must be appended again
                // to stay the last row.
                if (!loadedAllInstalledApps) {
                    listAppsShownWhileGettingInstalledApps.add(new AppListItem("", "zzzzzzzz_packageNamePlaceHolderForProgress", false));
                }
                if (!textEditSearch.getText().toString().isEmpty()) {
                    textEditSearch.setText(""); //this triggers filterBySearchText and appsAdapter.notifyDataSetChanged();
                } else {
                    // No query: the visible list is sorted so the newly enabled apps rise to the
                    // top, then the adapter is refreshed.
                    if (loadedAllInstalledApps) {
                        sortApps(listAppsDisplayed);
                    } else {
                        sortApps(listAppsShownWhileGettingInstalledApps);
                    }
                    appsAdapter.notifyDataSetChanged();
                }

                // Clears focus from the dropdown once the pick is handled.
                spinnerAppLists.clearFocus();
            }
        });

        // The name field is read only on Save, and this watcher does nothing.
        textEditName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the programmatic clear in the dropdown handler,
                // and refreshes the adapter each time.
                filterBySearchText(true);
            }
        });
        checkBoxSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already reflects the click here, so checkAll is the requested new
                // state.
                boolean checkAll = checkBoxSelectAll.isChecked();
                // The host sees the full resulting selection: new enabled copies of every app, or
                // an empty list when unchecking. Because they are copies, a veto leaves the real
                // items untouched.
                List<AppListItem> listNewApps = new ArrayList<AppListItem>();
                if (checkAll) {
                    for (AppListItem app : listAllApps) { //not using listAppsDisplayed, since those are only those that are filtered
                        app = new AppListItem(app);
                        if (!app.isEnabled()) {
                            app.toggleEnabled();
                        }
                        listNewApps.add(app);
                    }
                }
                boolean canChangeSelection = !confirmChange(context, listType, listNewApps, true);

                if (canChangeSelection) {
                    if (checkAll) {
                        checkAllApps();
                    } else {
                        uncheckAllApps();
                    }
                    appsAdapter.notifyDataSetChanged();
                    // A bulk change no longer matches any named list, so the name field and the
                    // dropdown are both cleared.
                    textEditName.setText("");
                    resetSpinnerSelection();
                } else {
                    // On a veto the box goes back to its state before the click.
                    checkBoxSelectAll.setChecked(!checkAll);
                }
            }
        });

        // Save runs in stages. It detects selection and name changes, updates the named lists,
        // then writes the edited list into its lockout, usage rule or excluded apps. When the
        // named lists changed, it carries that change into every other lockout and usage rule, and
        // finally dismisses.
        textSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String jsonAppsSelectList = getSelectedAppsJson();
                List<AppListItem> listSelectApps = parseAppList(jsonAppsSelectList);

                boolean selectionChanged = false;
                // Order is ignored and items are compared by AppListItem.equals. Example: original
                // [A,B] with selection [B,A] is unchanged, while [A] or [A,C] counts as changed.
                if (!(listSelectApps.size() == originalApps.size() && listSelectApps.containsAll(originalApps))) {
                    selectionChanged = true;
                    Utils.logDebug(LOG_TAG, "Changes made to list selection");
                }
                String textNameEntered = textEditName.getText().toString().trim();
                String textName = textNameEntered;
                // An empty selection never keeps a name, so textName becomes empty.
                // textNameEntered is kept so that a saved list under that name can be deleted
                // below.
                if (listSelectApps.isEmpty() && !textNameEntered.isEmpty()) {
                    textName = "";
                }
                boolean nameChanged = false;
                // Type 3 never counts as a name change because the exclude list has no stored
                // name.
                if ((listType == 1 && !textName.equals(lockout.getAppListToAllow().getName())) ||
                        (listType == 2 && !textName.equals(lockout.getAppListToBlock().getName())) ||
                        (listType == 4 && !textName.equals(usageRule.getAppListToMonitorScreenOn().getName())) ||
                        (listType == 5 && !textName.equals(usageRule.getAppListToMonitorLaunches().getName()))) {
                    nameChanged = true;
                    Utils.logDebug(LOG_TAG, "Changes made to list name");
                }

                if (nameChanged || selectionChanged) {

                    boolean appListsChanged = false;
                    AppList appListSameSelection = Utils.findMatchingAppList(listSelectApps, appLists);
                    if (appListSameSelection != null) {
                        Utils.logDebug(LOG_TAG, "Found list \"" + appListSameSelection.getName() + "\" already saved with current selection");
                    }
                    // removedOldName records a deleted list's name and changedNameTo the previous
                    // name of a renamed list. Both are matched against other rules' list names in
                    // the loop below.
                    String removedOldName = null;
                    String changedNameTo = null;
                    if (textName.isEmpty()) {
                        // Saving without a name deletes the saved list that has the same
                        // selection, if one exists.
                        if (appListSameSelection != null) {
                            removedOldName = appListSameSelection.getName();
                            appLists.remove(appListSameSelection);
                            appListsChanged = true;
                            Utils.logDebug(LOG_TAG, "Deleted list \"" + removedOldName + "\" because saving list with no name");
                        } else {
                            // Otherwise, an empty selection with a typed name deletes the saved
                            // list equal to an empty list of that name. remove reports whether
                            // AppList.equals matched one.
                            if (listSelectApps.isEmpty() && !textNameEntered.isEmpty() && appLists.remove(new AppList(textNameEntered, new ArrayList<AppListItem>()))) {
                                appListsChanged = true;
                                removedOldName = textNameEntered;
                                Utils.logDebug(LOG_TAG, "Deleted list \"" + removedOldName + "\" because saving named list with no selection");
                            }
                        }
                    } else {
                        AppList appListSameName = null;
                        AppList appListNew = new AppList(textName, listSelectApps);
                        // appListSameName is the saved list equal to the new one under
                        // AppList.equals, which the log treats as a match by name.
                        if (appLists.contains(appListNew)) {
                            appListSameName = appLists.get(appLists.indexOf(appListNew));
                            Utils.logDebug(LOG_TAG, "Found list \"" + appListSameName.getName() + "\" already saved with current name");
                        }

                        // With no saved list of this selection, a list equal by name gets the new
                        // apps, or else a new list is added.
                        if (appListSameSelection == null) {
                            if (appListSameName != null) { //need to update old name list with new selection
                                appListSameName.setListApps(listSelectApps);
                                appListsChanged = true;
                                Utils.logDebug(LOG_TAG, "Modified list \"" + textName + "\" already saved with new selection");
                            } else {
                                appLists.add(appListNew);
                                appListsChanged = true;
                                Utils.logDebug(LOG_TAG, "Added new list \"" + textName + "\" with new name and new selection");
                            }
                        } else {
                            // With a saved list of this selection under another name, that list is
                            // renamed and a different list equal to the typed name is dropped.
                            // Example: if "Games"=[A,B] and "Work"=[C] are saved and [A,B] is
                            // saved as "Work", then "Work" is removed, "Games" is renamed to
                            // "Work" and changedNameTo is "Games".
                            if (!appListSameSelection.getName().equals(textName)) {
                                if (appListSameName != null) {
                                    appLists.remove(appListSameName);
                                    Utils.logDebug(LOG_TAG, "Removed list \"" + appListSameName.getName() + "\" already saved with current name but different selection");
                                }
                                changedNameTo = appListSameSelection.getName(); //this is actually the old name
                                appListSameSelection.setName(textName);
                                appListsChanged = true;
                                Utils.logDebug(LOG_TAG, "Renamed existing list \"" + changedNameTo + "\" with current selection to current name \"" + textName + "\"");
                            } else {
                                Utils.logDebug(LOG_TAG, "List with same name and selection already exists");
                            }
                        }
                    }

                    if (appListsChanged) {
                        //save changes to applist
                        Utils.logDebug(LOG_TAG, "Changes made to named list");

                        // The named lists go back through whichever of the two host classes opened
                        // the dialog, matched by exact class.
                        if (context.getClass().equals(EditLockoutActivity.class)) {
                            ((EditLockoutActivity)context).saveAppListsJson(new Gson().toJsonTree(appLists).toString());
                        } else if (context.getClass().equals(OptionsActivity.class)) {
                            ((OptionsActivity)context).setAppListsJson(new Gson().toJsonTree(appLists).toString());
                        }
                    }

                    boolean lockoutListChanged = false;
                    boolean usageRulesChanged = false;
                    // The exclude list has no lockout or usage rule object. The selection goes to
                    // OptionsActivity as JSON, and the label is refreshed even when only named
                    // lists changed.
                    if (listType == 3) {
                        //exclude list
                        if (selectionChanged) {
                            ((OptionsActivity)context).setExcludedAppsJson(jsonAppsSelectList);
                        }
                        ((OptionsActivity)context).updateExcludedAppsLabel();
                    } else {
                        // lockout and usageRule are elements of listLockouts and listUsageRules,
                        // so these setters change what is serialized at the end.
                        if (listType == 2) {
                            if (nameChanged) {
                                lockout.getAppListToBlock().setName(textName);
                                lockoutListChanged = true;
                            }
                            if (selectionChanged) {
                                lockout.getAppListToBlock().setListApps(listSelectApps);
                                lockoutListChanged = true;
                            }
                        } else if (listType == 1) {
                            if (nameChanged) {
                                lockout.getAppListToAllow().setName(textName);
                                lockoutListChanged = true;
                            }
                            if (selectionChanged) {
                                lockout.getAppListToAllow().setListApps(listSelectApps);
                                lockoutListChanged = true;
                            }
                        } else if (listType == 4) {
                            if (nameChanged) {
                                usageRule.getAppListToMonitorScreenOn().setName(textName);
                                usageRulesChanged = true;
                            }
                            // Both are read before setListApps is called below.
                            final List<AppListItem> usageRuleNewSelectionList = usageRule.getAppListToMonitorScreenOn().getListApps();
                            final List<AppListItem> blockListToCompare = lockout.getAppListToBlock().getListApps();
                            if (selectionChanged) {
                                usageRule.getAppListToMonitorScreenOn().setListApps(listSelectApps);
                                usageRulesChanged = true;
                            }
                            // Only a screen-on rule, on a lockout in block-apps mode, passes its
                            // own AppList object to setAppListToBlock. It does so when the block
                            // list is empty or had the same apps as the rule list read above.
                            // Example: block [A,B] and old rule [B,A] match, so the block list
                            // follows.
                            if (selectionChanged && usageRule.getType() == UsageRule.TYPE_SCREEN_ON_APPS) {
                                if (lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_BLOCK_APPS) {
                                    // block list follows the usage rule list when it was empty or matched it
                                    if (lockout.getAppListToBlock().getListApps().isEmpty() ||
                                            (usageRuleNewSelectionList.containsAll(blockListToCompare) &&
                                                    usageRuleNewSelectionList.size() == blockListToCompare.size())) {
                                        lockout.setAppListToBlock(usageRule.getAppListToMonitorScreenOn());
                                        lockoutListChanged = true;
                                    }
                                }
                            }
                        } else if (listType == 5) {
                            if (nameChanged) {
                                usageRule.getAppListToMonitorLaunches().setName(textName);
                                usageRulesChanged = true;
                            }
                            List<AppListItem> usageRuleNewSelectionList = usageRule.getAppListToMonitorLaunches().getListApps();
                            List<AppListItem> blockListToCompare = lockout.getAppListToBlock().getListApps();
                            if (selectionChanged) {
                                usageRule.getAppListToMonitorLaunches().setListApps(listSelectApps);
                                usageRulesChanged = true;
                            }
                            // Same handling for a launches rule, using the launch-monitoring list.
                            if (selectionChanged && usageRule.getType() == UsageRule.TYPE_APP_LAUNCHES) {
                                if (lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_BLOCK_APPS) {
                                    // block list follows the usage rule list when it was empty or matched it
                                    if (lockout.getAppListToBlock().getListApps().isEmpty() ||
                                            (usageRuleNewSelectionList.containsAll(blockListToCompare) &&
                                                    usageRuleNewSelectionList.size() == blockListToCompare.size())) {
                                        lockout.setAppListToBlock(usageRule.getAppListToMonitorLaunches());
                                        lockoutListChanged = true;
                                    }
                                }
                            }
                        }
                        if (appListsChanged) {
                            // there are changes to list of saved applists, so check if there were changes to any lockouts/usagerules
                            UsageRule tempUsageRule;

                            // Read once and passed to the Utils checks for every lockout in the
                            // loop. The defaults apply when a key is missing.
                            boolean usageBasedLockouts = sharedPreferences.getBoolean("usageBasedLockoutsEnabled", true);
                            boolean allowChangesWithPassword = sharedPreferences.getBoolean("allowProhibitedChangesWithPassword", false);
                            boolean preventDuringUsage = sharedPreferences.getBoolean("preventChangesDuringUsageEnforcement", true);
                            boolean preventScheduled = sharedPreferences.getBoolean("preventChangesScheduled", true);
                            int minutesPrior = sharedPreferences.getInt("preventChangesScheduledMinutesPrior", 30);
                            boolean preventDuringHours = sharedPreferences.getBoolean("preventChangesDuringTime", false);
                            int preventHoursStartHour = sharedPreferences.getInt("preventChangesDuringTimeStartHour", 7);
                            int preventHoursStartMinute = sharedPreferences.getInt("preventChangesDuringTimeStartMinute", 0);
                            int preventHoursEndHour = sharedPreferences.getInt("preventChangesDuringTimeEndHour", 23);
                            int preventHoursEndMinute = sharedPreferences.getInt("preventChangesDuringTimeEndMinute", 0);
                            boolean dailyLocking = sharedPreferences.getBoolean("dailyLocking", true);
                            // For each stored lockout, and its usage rule if usage based, every
                            // list slot is tested in order. Same typed name: take the selection
                            // now or mark it for a later update. Same apps: adopt the typed name.
                            // Name of a deleted list: clear the name. Old name of a renamed list:
                            // take the new name. The slot being edited on the current lockout is
                            // skipped, as it was set above.
                            for (Lockout tempLockoutTemplate : listLockouts) {
                                // Compared with Lockout.equals, so it identifies the lockout this
                                // dialog edits.
                                boolean current = tempLockoutTemplate.equals(lockout);

                                //first check if the rule is in effect
                                boolean ruleInEffect = false;
                                if (tempLockoutTemplate.getType() == Lockout.TYPE_USAGE_BASED) {
                                    tempUsageRule = new UsageRule(tempLockoutTemplate.getUsageRuleUUID());
                                    tempUsageRule = listUsageRules.get(listUsageRules.indexOf(tempUsageRule));
                                    // ruleInEffect is what Utils.isChangePreventedByUsageRule
                                    // returns for this rule with the current settings. It gates
                                    // the deferred updates below.
                                    ruleInEffect = Utils.isChangePreventedByUsageRule(context, false, null, null, null,
                                            tempUsageRule, usageBasedLockouts, preventDuringUsage, preventScheduled,
                                            minutesPrior, preventDuringHours, preventHoursStartHour, preventHoursStartMinute,
                                            preventHoursEndHour, preventHoursEndMinute, allowChangesWithPassword);

                                    if (!(current && listType == 4)) {
                                        if (!textName.isEmpty() && tempUsageRule.getAppListToMonitorScreenOn().getName().equals(textName)) {
                                            // For the current lockout the host decides through
                                            // confirmChange with changeHappened false, and a veto
                                            // sets the deferred-update flag instead of replacing
                                            // the apps. For other lockouts the update is deferred
                                            // only for a screen-on rule with preventDuringUsage
                                            // that is in effect and whose apps are not all in the
                                            // new selection. Example: rule [A,B] with selection
                                            // [A] defers.
                                            boolean useChangedList;
                                            if (current) {
                                                useChangedList = confirmChange(context, 4, listSelectApps, false);
                                            } else {
                                                boolean listSelectionContainsMonitorScreenOnList = listSelectApps.containsAll(tempUsageRule.getAppListToMonitorScreenOn().getListApps());
                                                useChangedList = (tempUsageRule.getType() == UsageRule.TYPE_SCREEN_ON_APPS && preventDuringUsage && !listSelectionContainsMonitorScreenOnList && ruleInEffect);
                                            }
                                            if (useChangedList) {
                                                tempUsageRule.setUpdateAppListToMonitorScreenOn(true);
                                            } else {
                                                tempUsageRule.getAppListToMonitorScreenOn().setListApps(listSelectApps);
                                            }
                                            usageRulesChanged = true;
                                        } else if (tempUsageRule.getAppListToMonitorScreenOn().getListApps().size() == listSelectApps.size() && tempUsageRule.getAppListToMonitorScreenOn().getListApps().containsAll(listSelectApps)) {
                                            tempUsageRule.getAppListToMonitorScreenOn().setName(textName);
                                            usageRulesChanged = true;
                                        } else if (tempUsageRule.getAppListToMonitorScreenOn().getName().equals(removedOldName)) {
                                            tempUsageRule.getAppListToMonitorScreenOn().setName("");
                                            usageRulesChanged = true;
                                        } else if (tempUsageRule.getAppListToMonitorScreenOn().getName().equals(changedNameTo)) {
                                            tempUsageRule.getAppListToMonitorScreenOn().setName(textName);
                                            usageRulesChanged = true;
                                        }
                                    }

                                    if (!(current && listType == 5)) {
                                        if (!textName.isEmpty() && tempUsageRule.getAppListToMonitorLaunches().getName().equals(textName)) {
                                            boolean useChangedList;
                                            if (current) {
                                                useChangedList = confirmChange(context, 5, listSelectApps, false);
                                            } else {
                                                boolean listSelectionContainsMonitorLaunchList = listSelectApps.containsAll(tempUsageRule.getAppListToMonitorLaunches().getListApps());
                                                // For launch rules, deferral depends on the rule
                                                // type, on dropped apps and on ruleInEffect, but not
                                                // on preventDuringUsage.
                                                useChangedList = (tempUsageRule.getType() == UsageRule.TYPE_APP_LAUNCHES && !listSelectionContainsMonitorLaunchList && ruleInEffect);
                                            }
                                            if (useChangedList) {
                                                tempUsageRule.setUpdateAppListToMonitorLaunches(true);
                                            } else {
                                                tempUsageRule.getAppListToMonitorLaunches().setListApps(listSelectApps);
                                            }
                                            usageRulesChanged = true;
                                        } else if (tempUsageRule.getAppListToMonitorLaunches().getListApps().size() == listSelectApps.size() && tempUsageRule.getAppListToMonitorLaunches().getListApps().containsAll(listSelectApps)) {
                                            tempUsageRule.getAppListToMonitorLaunches().setName(textName);
                                            usageRulesChanged = true;
                                        } else if (tempUsageRule.getAppListToMonitorLaunches().getName().equals(removedOldName)) {
                                            tempUsageRule.getAppListToMonitorLaunches().setName("");
                                            usageRulesChanged = true;
                                        } else if (tempUsageRule.getAppListToMonitorLaunches().getName().equals(changedNameTo)) {
                                            tempUsageRule.getAppListToMonitorLaunches().setName(textName);
                                            usageRulesChanged = true;
                                        }
                                    }
                                }
                                // Computed for every lockout. The allow and block checks defer
                                // when either this or ruleInEffect is true.
                                boolean lockoutInEffect = Utils.isChangePreventedByLockout(context, false, null, null, null, tempLockoutTemplate,
                                        dailyLocking, preventScheduled, minutesPrior, preventDuringHours, preventHoursStartHour, preventHoursStartMinute, preventHoursEndHour, preventHoursEndMinute, allowChangesWithPassword);
                                if (!(current && listType == 1)) {
                                    if (!textName.isEmpty() && tempLockoutTemplate.getAppListToAllow().getName().equals(textName)) {
                                        boolean useChangedList;
                                        if (current) {
                                            useChangedList = confirmChange(context, 1, listSelectApps, false);
                                        } else {
                                            // The containment direction is reversed here: it asks
                                            // whether the existing allow list covers the new
                                            // selection, meaning no apps are added. Example: allow
                                            // [A] with new [A,B] gives false and defers if in
                                            // effect.
                                            boolean listSelectionContainsAllowList = tempLockoutTemplate.getAppListToAllow().getListApps().containsAll(listSelectApps);
                                            useChangedList = (tempLockoutTemplate.getAppLockoutMode() == Lockout.LOCKOUT_MODE_ALLOW_APPS && !listSelectionContainsAllowList && (ruleInEffect || lockoutInEffect));
                                        }
                                        if (useChangedList) {
                                            tempLockoutTemplate.setUpdateAppListToAllow(true);
                                        } else {
                                            tempLockoutTemplate.getAppListToAllow().setListApps(listSelectApps);
                                        }
                                        lockoutListChanged = true;
                                    } else if (tempLockoutTemplate.getAppListToAllow().getListApps().size() == listSelectApps.size() && tempLockoutTemplate.getAppListToAllow().getListApps().containsAll(listSelectApps)) {
                                        tempLockoutTemplate.getAppListToAllow().setName(textName);
                                        lockoutListChanged = true;
                                    } else if (tempLockoutTemplate.getAppListToAllow().getName().equals(removedOldName)) {
                                        tempLockoutTemplate.getAppListToAllow().setName("");
                                        lockoutListChanged = true;
                                    } else if (tempLockoutTemplate.getAppListToAllow().getName().equals(changedNameTo)) {
                                        tempLockoutTemplate.getAppListToAllow().setName(textName);
                                        lockoutListChanged = true;
                                    }
                                }

                                // A block slot that matches no case hits continue and skips the
                                // shared flag line. Every matched case falls through to set
                                // lockoutListChanged.
                                if (!(current && listType == 2)) {
                                    if (!textName.isEmpty() && tempLockoutTemplate.getAppListToBlock().getName().equals(textName)) {
                                        boolean useChangedList;
                                        if (current) {
                                            useChangedList = confirmChange(context, 2, listSelectApps, false);
                                        } else {
                                            // True when every app now blocked stays in the new
                                            // selection. A selection that drops blocked apps
                                            // defers while the lockout or its rule is in effect.
                                            boolean listSelectionContainsBlockList = listSelectApps.containsAll(tempLockoutTemplate.getAppListToBlock().getListApps());
                                            boolean shouldBlockBlockList = tempLockoutTemplate.getAppLockoutMode() == Lockout.LOCKOUT_MODE_BLOCK_APPS;
                                            useChangedList = (shouldBlockBlockList && !listSelectionContainsBlockList && (ruleInEffect || lockoutInEffect));
                                        }
                                        if (useChangedList) {
                                            tempLockoutTemplate.setUpdateAppListToBlock(true);
                                        } else {
                                            tempLockoutTemplate.getAppListToBlock().setListApps(listSelectApps);
                                        }
                                    } else if (tempLockoutTemplate.getAppListToBlock().getListApps().size() == listSelectApps.size() && tempLockoutTemplate.getAppListToBlock().getListApps().containsAll(listSelectApps)) {
                                        tempLockoutTemplate.getAppListToBlock().setName(textName);
                                    } else if (tempLockoutTemplate.getAppListToBlock().getName().equals(removedOldName)) {
                                        tempLockoutTemplate.getAppListToBlock().setName("");
                                    } else if (tempLockoutTemplate.getAppListToBlock().getName().equals(changedNameTo)) {
                                        tempLockoutTemplate.getAppListToBlock().setName(textName);
                                    } else {
                                        continue;
                                    }
                                    lockoutListChanged = true;
                                }
                            }
                        }

                        // The whole listLockouts, including every lockout touched in the loop,
                        // goes back through EditLockoutActivity as JSON.
                        if (lockoutListChanged) {
                            Utils.logDebug(LOG_TAG, "Changes made to lockouts");

                            ((EditLockoutActivity)context).restoreLockoutPeriods(new Gson().toJsonTree(listLockouts).toString());
                        }
                        // The usage rules go back the same way, including any deferred-update
                        // flags set in the loop.
                        if (usageRulesChanged) {
                            Utils.logDebug(LOG_TAG, "Changes made to usage rules");

                            ((EditLockoutActivity)context).restoreUsageRules(new Gson().toJsonTree(listUsageRules).toString());
                        }
                    }
                }

                // Dismisses after every Save, whether or not anything changed.
                dismiss();
            }
        });
        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written back to preferences or to the host, so the edits made in this
                // dialog are dropped.
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(viewRoot);
        Dialog dialog = builder.create();
        // The window background is made transparent so only the inflated layout draws. The dialog
        // has no buttons of its own; Save and Cancel are views inside viewRoot.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
