/*
 * Dialog fragment that edits the block list (type 1) or allow list (type 2) of one lockout, and
 * can load from or save to a set of named website lists. On creation it reads lockouts, usage
 * rules and named lists as JSON from multi-process shared preferences, finds the lockout by UUID,
 * and seeds a working selection that the RecyclerView adapter shows and that survives recreation
 * through the saved-state bundle. Typed entries and dropdown picks change that selection only
 * after the hosting EditLockoutActivity reports the change is allowed, and canRemoveUrl gives the
 * same check for one removal. On OK the selection and entered name are reconciled with the named
 * lists, renames, deletions and new contents are carried to other lockouts using the same list,
 * and the named lists and lockouts go back to the activity as JSON.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.models.WebsiteList;
import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;
import adapter.UrlListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class ChooseURLsDialog extends CustomAppCompatDialogFragment {
    private UrlListAdapter urlAdapter;
    /**
     * Working copy of the URLs and keywords being edited; the adapter is built with this same list
     * object, so it is changed in place and followed by urlAdapter.refresh().
     */
    private List<String> selectedUrls;
    /**
     * The lockout's list as loaded, used to tell on OK whether the selection changed and, on
     * Cancel, to decide noSelection.
     */
    private List<String> originalUrls;
    /**
     * Every lockout read from preferences; the edited lockout is an element of it, so the whole
     * list is written back on OK.
     */
    private List<Lockout> lockouts;
    private List<UsageRule> usageRules;
    /**
     * Saved named lists, sorted by name so that dropdown position p shows websiteLists.get(p - 1).
     */
    private List<WebsiteList> websiteLists;
    /**
     * Element of lockouts found by UUID, so changes to its website lists also land in the list
     * sent back to the activity.
     */
    private Lockout lockout;
    private boolean noSelection;
    /**
     * Dropdown position of the chosen named list; 0 is the placeholder item meaning no named list.
     */
    private int spinnerIndex;
    private List<String> spinnerItems;
    /**
     * 1 selects the lockout's block list; any other value selects its allow list, and the OK
     * handler treats 2 as the allow list.
     */
    private int lockoutType;

    private InputMethodManager inputMethodManager;

    private View dialogView;
    /**
     * View from the dialog layout, handed to the activity's change check.
     */
    private View lockoutView;
    private EditText urlInput;
    private MaterialAutoCompleteTextView listSpinner;

    private String preferencesName;

    /**
     * Splits the input field into entries, cleans each one, and adds those that are new and
     * permitted, then clears the input and re-sorts only if at least one entry was added.
     */
    private void addUrlsFromInput(Context context, boolean okHasBeenClicked) {
        // Drops focus from a focused EditText and hides the keyboard before reading the text.
        Dialog dialog = getDialog();
        if (dialog != null) {
            View view = dialog.getCurrentFocus();
            if (view instanceof EditText) {
                view.clearFocus();
                Utils.hideKeyboard(context, dialogView);
            }
        }
        String newUrlRaw = urlInput.getText().toString();
        List<String> newUrls = new ArrayList<>();
        // Splits on newlines. For "a.com\nb.com\n" the loop adds "a.com", then "b.com", then the
        // empty last segment, which is later dropped by the length check.
        if (newUrlRaw.contains("\n")) {
            int nline;
            while (newUrlRaw.contains("\n")) {
                nline = newUrlRaw.indexOf("\n");
                newUrls.add(newUrlRaw.substring(0, nline));
                newUrlRaw = newUrlRaw.substring(nline + 1);
                if (!newUrlRaw.contains("\n")) {
                    Utils.logDebug("LockMeOut.ChooseURLsDialog", "last entry: " + newUrlRaw);
                    newUrls.add(newUrlRaw.trim());
                }
            }
        } else {
            // Single-line input is kept as one entry; trimming happens in the loop below.
            newUrls.add(newUrlRaw);
        }
        boolean changesMade = false;
        for (String temp : newUrls) {
            // Each entry is trimmed and normalized; quotes and one trailing slash are then
            // removed, so "b.com/" becomes "b.com".
            temp = Utils.normalizeUrl(temp.trim());
            if (temp.contains("\"")) {
                Utils.logDebug("LockMeOut.ChooseURLsDialog", "Removing quotes \"");
                temp = temp.replace("\"", "");
            }
            if (!temp.isEmpty() && temp.lastIndexOf('/') == temp.length() - 1) {
                temp = temp.substring(0, temp.length() - 1);
            }
            // Spaces act as keyword separators, the same as commas.
            if (temp.contains(" ")) {
                Utils.logDebug("LockMeOut.ChooseURLsDialog", "Replacing spaces with commas in [" + temp + "]");
                temp = temp.replace(' ', ',');
            }
            // Rebuilds a comma list from parts longer than one character that are not already
            // present as text in the result. For "foo bar,,baz" the spaces become commas
            // ("foo,bar,,baz"), the empty part is skipped, and the result is "foo, bar, baz".
            if (temp.contains(",")) {
                String fixedUrl = "";
                int i;
                while (temp.contains(",")) {
                    i = temp.indexOf(",");
                    String part = temp.substring(0, i).trim();
                    Utils.logDebug("LockMeOut.ChooseURLsDialog", "keyword: [" + part + "]");
                    if (part.length() > 1 && !fixedUrl.contains(part)) {
                        if (!fixedUrl.isEmpty())
                            fixedUrl += ", ";
                        fixedUrl += part;
                    }
                    i++;
                    temp = temp.substring(i);
                    // The text after the last comma is handled here, because the loop stops once
                    // no comma is left.
                    if (!temp.contains(",")) {
                        part = temp.trim();
                        if (part.length() > 1 && !fixedUrl.contains(part)) {
                            if (!fixedUrl.isEmpty())
                                fixedUrl += ", ";
                            fixedUrl += part;
                        }
                    }
                }
                temp = fixedUrl;
            }
            // Duplicates and entries of one character or less are ignored; each entry is checked
            // against the selection as it stands after earlier entries were added.
            if (!selectedUrls.contains(temp) && temp.length() > 1) {
                if (canAddUrl(temp)) {
                    changesMade = true;
                    selectedUrls.add(temp);
                }
            }
        }
        if (changesMade) {
            urlInput.setText("");
            sortUrls();
            urlAdapter.refresh();
        }
    }

    /**
     * Asks the hosting activity whether replacing the list of the given type with newListUrls must
     * be refused; the dialog requires its context to be an EditLockoutActivity and the cast fails
     * otherwise.
     */
    private boolean isChangeDisallowed(Context context, int listType, List<String> newListUrls, boolean deletions) {
        return ((EditLockoutActivity) context).shouldPromptForWifiChange(lockoutView, listType, newListUrls, deletions);
    }

    /**
     * Tests the selection with url appended, without changing selectedUrls.
     */
    private boolean canAddUrl(String url) {
        List<String> newUrls = new ArrayList<>(selectedUrls);
        newUrls.add(url);
        return !isChangeDisallowed(getActivity(), lockoutType, newUrls, true);
    }

    /**
     * Builds the dialog with the list type under "id" and the lockout UUID as a string;
     * onCreateDialog requires both and parses the UUID.
     */
    public static ChooseURLsDialog newInstance(int type, String lockoutUUIDString) {
        Bundle args = new Bundle();
        args.putInt("id", type);
        args.putString("lockoutUUIDString", lockoutUUIDString);
        ChooseURLsDialog dialog = new ChooseURLsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Case-insensitive order, so "Bar" sorts before "apple" is false and "apple" comes first;
     * called before each refresh after additions.
     */
    private void sortUrls() {
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        };
        Collections.sort(selectedUrls, comparator);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logDebug("LockMeOut.ChooseURLsDialog", "onSaveInstanceState()");
        Gson jsonHelper = new Gson();
        // The edited selection is saved as JSON so a recreated dialog restores the edits instead
        // of reloading originalUrls.
        String urlList = jsonHelper.toJsonTree(selectedUrls).toString();
        outState.putString("jsonListSavedWebsites", urlList);
        outState.putInt("spinnerIndex", spinnerIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.ChooseURLsDialog", "onCreateDialog()");
        super.onCreateDialog(savedInstanceState);
        final Context context = getActivity();

        // Preferences are read through the multi-process provider; every missing key yields ""
        // below, for which Gson returns null, so each list falls back to an empty one.
        preferencesName = Utils.getActivityName(getActivity());

        PreferencesProvider.MultiProcessSharedPreferences multiProcessSharedPreferences = new PreferencesProvider.MultiProcessSharedPreferences(getActivity().getApplicationContext());

        Bundle args = getArguments();
        lockoutType = args.getInt("id");
        String lockoutUUIDString = args.getString("lockoutUUIDString");

        // Retrieve lockouts and usage rules from shared preferences
        Gson jsonHelper = new Gson();
        String lockoutPeriodsJson = multiProcessSharedPreferences.getString("lockoutPeriods", "");
        lockouts = jsonHelper.fromJson(lockoutPeriodsJson, new TypeToken<List<Lockout>>() {
        }.getType());
        if (lockouts == null)
            lockouts = new ArrayList<>();

        String usageRulesJson = multiProcessSharedPreferences.getString("listUsageRules", "");
        usageRules = jsonHelper.fromJson(usageRulesJson, new TypeToken<List<UsageRule>>() {
        }.getType());
        if (usageRules == null)
            usageRules = new ArrayList<>();

        // The lockout with this UUID must be in the saved list: a Lockout built from only the UUID
        // is matched through Lockout.equals, and an index of -1 would make get throw.
        UUID lockoutUUID = UUID.fromString(lockoutUUIDString);
        Lockout lockoutTemp = new Lockout(lockoutUUID);
        lockout = lockouts.get(lockouts.indexOf(lockoutTemp));

        WebsiteList websiteList;
        if (lockoutType == 1)
            websiteList = lockout.getWebsiteListToBlock();
        else
            websiteList = lockout.getWebsiteListToAllow();
        // The edited list comes from the lockout itself, chosen by lockoutType.
        originalUrls = websiteList.getListURLsAndKeywords();

        String jsonListWebsiteLists = multiProcessSharedPreferences.getString("jsonListWebsiteLists", "");
        websiteLists = jsonHelper.fromJson(jsonListWebsiteLists, new TypeToken<List<WebsiteList>>() {
        }.getType());
        if (websiteLists == null)
            websiteLists = new ArrayList<>();

        Comparator<WebsiteList> comparator = new Comparator<WebsiteList>() {
            @Override
            public int compare(WebsiteList lhs, WebsiteList rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        };
        // Sorting must happen before spinnerItems is built and before indexOf below, so positions
        // match the dropdown.
        Collections.sort(websiteLists, comparator);

        // Restore list of selected URLs and keywords from bundle
        String urlList = (savedInstanceState == null) ? null : savedInstanceState.getString("jsonListSavedWebsites");
        // First opening: start from a copy of the lockout's list and preselect the named list that
        // equals it under WebsiteList.equals, offset by one for the placeholder.
        if (urlList == null || urlList.isEmpty()) {
            Utils.logDebug("LockMeOut.ChooseURLsDialog", "No saved list of websites");
            selectedUrls = new ArrayList<>(originalUrls);
            WebsiteList selectedSavedWebsiteList = websiteList;
            if (websiteLists.contains(selectedSavedWebsiteList)) {
                int index = websiteLists.indexOf(selectedSavedWebsiteList);
                spinnerIndex = index + 1;
            }
        } else {
            // Recreation: restore the edited selection and dropdown position saved in
            // onSaveInstanceState.
            selectedUrls = jsonHelper.fromJson(urlList, new TypeToken<List<String>>() {
            }.getType());
            if (selectedUrls == null)
                selectedUrls = new ArrayList<>();
            spinnerIndex = savedInstanceState.getInt("spinnerIndex");
        }

        spinnerItems = new ArrayList<>();
        // Placeholder at position 0. With lists [Games, News] the items are [placeholder, Games,
        // News], and position 2 maps to websiteLists.get(1), "News".
        spinnerItems.add(getString(R.string.select_list_item));
        for (WebsiteList list : websiteLists)
            spinnerItems.add(list.getName());


        // Create custom view
        dialogView = View.inflate(context, R.layout.dialog_choose_urls, null);

        // Set up recycler view
        RecyclerView urlRecyclerView = dialogView.findViewById(R.id.url_list);

        // Stored in a field; the keyboard is hidden through Utils.hideKeyboard elsewhere in this
        // class.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Set up buttons and inputs
        urlInput = dialogView.findViewById(R.id.choose_urls_input);

        ImageView addButton = dialogView.findViewById(R.id.add_url);
        final TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        final TextView selectUrlsButton = dialogView.findViewById(R.id.ok_button);
        final TextView cancelButton = dialogView.findViewById(R.id.cancel_selection);

        listSpinner = dialogView.findViewById(R.id.choose_urls_list_spinner);
        final EditText nameInput = dialogView.findViewById(R.id.choose_urls_custom_list_name_input);

        lockoutView = dialogView.findViewById(R.id.lockout_edit);

        /* Set up dialog views */
        dialogTitle.setText(lockoutType == 1 ? R.string.choose_dialog_title_lock : R.string.choose_dialog_title_allow);
        selectUrlsButton.setText(R.string.dialog_button_ok);
        cancelButton.setText(R.string.button_cancel);

        // Layout urlRecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        urlRecyclerView.setLayoutManager(layoutManager);
        // The adapter receives this fragment as well as the shared selection list.
        urlAdapter = new UrlListAdapter(selectedUrls, this);
        urlRecyclerView.setAdapter(urlAdapter);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, R.layout.dropdown_item, spinnerItems);
        listSpinner.setAdapter(spinnerAdapter);

        // Shows the preselected or restored list name in both the dropdown and the name field;
        // otherwise the placeholder is shown.
        if (spinnerIndex != 0) {
            listSpinner.setText(spinnerItems.get(spinnerIndex), false);
            nameInput.setText(spinnerItems.get(spinnerIndex));
        } else
            resetSpinner();

        // Hides the keyboard when the dropdown is tapped so the list of items stays in view.
        listSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(context, dialogView);
            }
        });

        listSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 means an empty selection; other positions load that named list's
                // URLs, after the activity check passes.
                Utils.logDebug("LockMeOut.ChooseURLsDialog", "onItemClick, position: " + position);
                WebsiteList selectedList = null;
                if (position > 0)
                    selectedList = websiteLists.get(position - 1);
                List<String> newUrls;
                if (selectedList == null)
                    newUrls = new ArrayList<>();
                else
                    newUrls = selectedList.getListURLsAndKeywords();
                // A refused change puts the previous item's text back in the dropdown and leaves
                // the selection and spinnerIndex as they were.
                if (isChangeDisallowed(context, lockoutType, newUrls, true)) {
                    Utils.logDebug("LockMeOut.ChooseURLsDialog", "Dropdown change not allowed");
                    listSpinner.setText(spinnerItems.get(spinnerIndex), false);
                    return;
                }
                spinnerIndex = position;
                if (position == 0) {
                    selectedUrls.clear();
                    nameInput.setText("");
                } else {
                    selectedUrls.clear();
                    // clear() and addAll() keep the list object the adapter was built with.
                    selectedUrls.addAll(newUrls);
                    nameInput.setText(selectedList.getName());
                }
                urlAdapter.refresh();
                listSpinner.clearFocus();
            }
        });

        nameInput.addTextChangedListener(new TextWatcher() {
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

        urlInput.addTextChangedListener(new TextWatcher() {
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

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a manual addition the dropdown goes back to the placeholder, since the
                // selection is now edited by hand.
                addUrlsFromInput(context, false);
                resetSpinner();
            }
        });

        selectUrlsButton.setOnClickListener(new View.OnClickListener() {
            // OK commits the edits: pending input is added, changes are saved, and they are passed
            // to the activity. Cancel below only dismisses.
            @Override
            public void onClick(View v) {
                // Text still in the input is added first, so OK saves it without a separate press
                // of the add button.
                if (!urlInput.getText().toString().isEmpty())
                    addUrlsFromInput(context, true);

                // Save selected / non-selected list of Urls/keywords
                boolean listSelectionChanged = true;
                // Order-insensitive comparison: original [a, b] and selection [b, a] count as
                // unchanged.
                if (selectedUrls.size() == originalUrls.size() && selectedUrls.containsAll(originalUrls)) {
                    listSelectionChanged = false;
                } else
                    Utils.logDebug("LockMeOut.ChooseURLsDialog", "Changes made to list selection");

                boolean listNameChanged = false;
                String enteredName = nameInput.getText().toString().trim();
                String listName = enteredName;
                // An empty selection forces an empty list name; enteredName keeps the typed name
                // so a saved list of that name can be deleted below.
                if (selectedUrls.isEmpty() && !listName.isEmpty())
                    listName = "";
                // The name counts as changed only against the name of the lockout's own list of
                // this type.
                if ((lockoutType == 1 && !listName.equals(lockout.getWebsiteListToBlock().getName())) ||
                        (lockoutType == 2 && !listName.equals(lockout.getWebsiteListToAllow().getName()))) {
                    Utils.logDebug("LockMeOut.ChooseURLsDialog", "Changes made to list name");
                    listNameChanged = true;
                }

                // When neither the name nor the selection changed, nothing is saved or sent and
                // the dialog just closes.
                if (listNameChanged || listSelectionChanged) {
                    // find the list of selected URLs among the current list of lists
                    WebsiteList exists_Selected = null;
                    // Finds a saved list with the same contents regardless of order; because the
                    // lists are sorted, the first such list by name wins.
                    for (WebsiteList list : websiteLists) {
                        List<String> listWebsites = list.getListURLsAndKeywords();
                        if (listWebsites.size() == selectedUrls.size() && listWebsites.containsAll(selectedUrls)) {
                            Utils.logDebug("LockMeOut.ChooseURLsDialog", "Found list \"" + list.getName() + "\" already saved with current selection");
                            exists_Selected = list;
                            break;
                        }
                    }
                    WebsiteList exists_EnteredName = null;
                    boolean listsChanged = false;
                    String deletedListName = null;
                    String nameOfRenamedList = null;
                    // Empty name: delete the saved list holding this selection, or else, for an
                    // empty selection with a typed name, delete the saved list equal to an empty
                    // list of that name.
                    if (listName.isEmpty()) {
                        if (exists_Selected != null) {
                            // unselecting. list exists with current selection
                            // remove selected list since name is empty
                            websiteLists.remove(exists_Selected);
                            deletedListName = exists_Selected.getName();
                            Utils.logDebug("LockMeOut.ChooseURLsDialog", "Deleted list \"" + deletedListName + "\" because saving list with no name");
                            listsChanged = true;
                        } else if (selectedUrls.isEmpty() && !enteredName.isEmpty()) {
                            // no list selected, list name entered
                            // remove list of this entered name if exists
                            WebsiteList listWithZeroItems = new WebsiteList(enteredName, new ArrayList<String>());
                            if (websiteLists.remove(listWithZeroItems)) {
                                // remove did work (list with name exists)
                                deletedListName = enteredName;
                                Utils.logDebug("LockMeOut.ChooseURLsDialog", "Deleted list \"" + deletedListName + "\" because saving named list with no selection");
                                listsChanged = true;
                            }
                        }
                    } else {
                        // Non-empty name: reuse or rename a saved list, or add a new one. Cases:
                        // no list holds the selection -> update the list with this name or add
                        // newList; a list holds it under this name -> nothing; a list holds it
                        // under another name -> drop any list with this name and rename it.
                        WebsiteList newList = new WebsiteList(listName, selectedUrls);
                        if (websiteLists.contains(newList)) {
                            // list with current name exists
                            // (could have different selection)
                            int index = websiteLists.indexOf(newList);
                            // The saved list equal to newList under WebsiteList.equals, whose URLs
                            // may differ from the selection.
                            exists_EnteredName = websiteLists.get(index);
                            Utils.logDebug("LockMeOut.ChooseURLsDialog", "Found list \"" + exists_EnteredName.getName() + "\" already saved with current name");
                        }
                        if (exists_Selected == null) {
                            // no list exists with current selection
                            if (exists_EnteredName != null) {
                                // list exists with entered name, just not containing current selection
                                exists_EnteredName.setListURLsAndKeywords(selectedUrls);
                                Utils.logDebug("LockMeOut.ChooseURLsDialog", "Modified list \"" + listName + "\" already saved with new selection");
                            } else {
                                // neither containing current selection, nor current name, exists
                                // add a new list now
                                websiteLists.add(newList);
                                Utils.logDebug("LockMeOut.ChooseURLsDialog", "Added new list \"" + listName + "\" with new name and new selection");
                            }
                            listsChanged = true;
                        } else {
                            // list exists with current selection
                            if (exists_Selected.getName().equals(listName)) {
                                // list exists with current selection and current name
                                Utils.logDebug("LockMeOut.ChooseURLsDialog", "List with same name and selection already exists");
                            } else {
                                // changing name for selected list
                                if (exists_EnteredName != null) {
                                    // remove list with entered name (could have different selection)
                                    websiteLists.remove(exists_EnteredName);
                                    Utils.logDebug("LockMeOut.ChooseURLsDialog", "Removed list \"" + exists_EnteredName.getName() + "\" already saved with current name but different selection");
                                }
                                // rename selected list to entered name
                                nameOfRenamedList = exists_Selected.getName();
                                exists_Selected.setName(listName);
                                Utils.logDebug("LockMeOut.ChooseURLsDialog", "Renamed existing list \"" + nameOfRenamedList + "\" with current selection to current name \"" + listName + "\"");
                                listsChanged = true;
                            }
                        }
                    }

                    // The named lists are sent to the activity only when one was added, changed,
                    // renamed or deleted.
                    if (listsChanged) {
                        Utils.logDebug("LockMeOut.ChooseURLsDialog", "Changes made to named list");
                        // pass the modified named lists to the activity
                        ((EditLockoutActivity) context).saveWebsiteListsJson(jsonHelper.toJsonTree(websiteLists).toString());
                    }

                    // update current lockout
                    if (lockoutType == 1) {
                        if (listNameChanged) {
                            lockout.getWebsiteListToBlock().setName(listName);
                        }
                        if (listSelectionChanged) {
                            lockout.getWebsiteListToBlock().setListURLsAndKeywords(selectedUrls);
                        }
                    } else {
                        if (listNameChanged) {
                            lockout.getWebsiteListToAllow().setName(listName);
                        }
                        if (listSelectionChanged) {
                            lockout.getWebsiteListToAllow().setListURLsAndKeywords(selectedUrls);
                        }
                    }

                    if (listsChanged) {
                        // check other lockouts' lists and update them with deletion or renaming that occurred
                        boolean usageBasedLockoutsEnabled = multiProcessSharedPreferences.getBoolean("usageBasedLockoutsEnabled", true);
                        boolean allowProhibitedChangesWithPassword = multiProcessSharedPreferences.getBoolean("allowProhibitedChangesWithPassword", false);
                        boolean preventChangesDuringUsageEnforcement = multiProcessSharedPreferences.getBoolean("preventChangesDuringUsageEnforcement", true);
                        boolean preventChangesScheduled = multiProcessSharedPreferences.getBoolean("preventChangesScheduled", true);
                        int preventChangesScheduledMinutesPrior = multiProcessSharedPreferences.getInt("preventChangesScheduledMinutesPrior", 30);
                        boolean preventChangesDuringTime = multiProcessSharedPreferences.getBoolean("preventChangesDuringTime", false);
                        int preventChangesDuringTimeStartHour = multiProcessSharedPreferences.getInt("preventChangesDuringTimeStartHour", 7);
                        int preventChangesDuringTimeStartMinute = multiProcessSharedPreferences.getInt("preventChangesDuringTimeStartMinute", 0);
                        int preventChangesDuringTimeEndHour = multiProcessSharedPreferences.getInt("preventChangesDuringTimeEndHour", 23);
                        int preventChangesDuringTimeEndMinute = multiProcessSharedPreferences.getInt("preventChangesDuringTimeEndMinute", 0);
                        boolean enableDailyLocking = multiProcessSharedPreferences.getBoolean("dailyLocking", true);

                        // Propagates the reconciled list to each lockout whose block or allow list
                        // matches by name, by contents, or by a deleted or renamed name.
                        for (Lockout currentLockout : lockouts) {
                            boolean isRuleViolated = false;
                            // Usage-based lockouts need their rule; the rule with that UUID must
                            // be present, as an index of -1 would make get throw.
                            if (currentLockout.getType() == Lockout.TYPE_USAGE_BASED) {
                                UsageRule ruleTemp = new UsageRule(currentLockout.getUsageRuleUUID());
                                UsageRule usageRule = usageRules.get(usageRules.indexOf(ruleTemp));
                                isRuleViolated = Utils.isChangePreventedByUsageRule(context, false,
                                        null, null, null, usageRule,
                                        usageBasedLockoutsEnabled, preventChangesDuringUsageEnforcement, preventChangesScheduled,
                                        preventChangesScheduledMinutesPrior, preventChangesDuringTime,
                                        preventChangesDuringTimeStartHour, preventChangesDuringTimeStartMinute,
                                        preventChangesDuringTimeEndHour, preventChangesDuringTimeEndMinute,
                                        allowProhibitedChangesWithPassword);
                            }
                            boolean isLockoutViolated = false;
                            isLockoutViolated = Utils.isChangePreventedByLockout(context, false,
                                    null, null, null, currentLockout,
                                    enableDailyLocking, preventChangesScheduled,
                                    preventChangesScheduledMinutesPrior, preventChangesDuringTime,
                                    preventChangesDuringTimeStartHour, preventChangesDuringTimeStartMinute,
                                    preventChangesDuringTimeEndHour, preventChangesDuringTimeEndMinute,
                                    allowProhibitedChangesWithPassword);
                            // The list type just edited on the current lockout is skipped, but its
                            // other list is processed. Editing the block list (type 1) of lockout
                            // L skips L's block list and still checks L's allow list.
                            boolean currentLockoutIsTheSame = currentLockout.equals(lockout);
                            if (!currentLockoutIsTheSame || lockoutType != 1) {
                                // Branch order matters: a name match copies the new URLs,
                                // otherwise matching contents take the new name, otherwise a
                                // deleted name becomes "", otherwise a renamed list takes the new
                                // name.
                                if (!listName.isEmpty() && currentLockout.getWebsiteListToBlock().getName().equals(listName)) {
                                    // block list used here has the entered name
                                    boolean delays;
                                    // For the edited lockout's other list the activity decides;
                                    // for other lockouts the rule below applies.
                                    if (currentLockoutIsTheSame)
                                        delays = isChangeDisallowed(context, 1, selectedUrls, false);
                                    else {
                                        // A block list that only grows keeps its protection, so
                                        // the change is delayed only when that lockout blocks by
                                        // list, some blocked entry would disappear, and a usage
                                        // rule or the lockout itself currently prevents changes.
                                        boolean allowInclusion = selectedUrls.containsAll(currentLockout.getWebsiteListToBlock().getListURLsAndKeywords());
                                        delays = (currentLockout.getWebsiteLockoutMode() == Lockout.WEBSITE_LOCKOUT_MODE_BLOCK) && !allowInclusion && (isRuleViolated || isLockoutViolated);
                                    }
                                    // A delayed change only sets the lockout's pending-update flag
                                    // and leaves its URLs unchanged.
                                    if (delays)
                                        currentLockout.setUpdateWebsiteListToBlock(true);
                                    else
                                        currentLockout.getWebsiteListToBlock().setListURLsAndKeywords(selectedUrls);
                                } else if (currentLockout.getWebsiteListToBlock().getListURLsAndKeywords().size() == selectedUrls.size() && currentLockout.getWebsiteListToBlock().getListURLsAndKeywords().containsAll(selectedUrls))
                                    currentLockout.getWebsiteListToBlock().setName(listName);
                                else if (currentLockout.getWebsiteListToBlock().getName().equals(deletedListName))
                                    currentLockout.getWebsiteListToBlock().setName("");
                                else if (currentLockout.getWebsiteListToBlock().getName().equals(nameOfRenamedList))
                                    currentLockout.getWebsiteListToBlock().setName(listName);
                            }
                            if (!currentLockoutIsTheSame || lockoutType != 2) {
                                if (!listName.isEmpty() && currentLockout.getWebsiteListToAllow().getName().equals(listName)) {
                                    // allow list used here has the entered name
                                    boolean delays;
                                    if (currentLockoutIsTheSame)
                                        delays = isChangeDisallowed(context, 2, selectedUrls, false);
                                    else {
                                        // For an allow list the change is harmless when the new
                                        // selection is a subset of what is already allowed, so a
                                        // delay needs allow mode, a non-subset selection and an
                                        // active prevention.
                                        boolean allowInclusion = currentLockout.getWebsiteListToAllow().getListURLsAndKeywords().containsAll(selectedUrls);
                                        delays = (currentLockout.getWebsiteLockoutMode() == Lockout.WEBSITE_LOCKOUT_MODE_ALLOW) && !allowInclusion && (isRuleViolated || isLockoutViolated);
                                    }
                                    if (delays)
                                        currentLockout.setUpdateWebsiteListToAllow(true);
                                    else
                                        currentLockout.getWebsiteListToAllow().setListURLsAndKeywords(selectedUrls);
                                } else if (currentLockout.getWebsiteListToAllow().getListURLsAndKeywords().size() == selectedUrls.size() && currentLockout.getWebsiteListToAllow().getListURLsAndKeywords().containsAll(selectedUrls))
                                    currentLockout.getWebsiteListToAllow().setName(listName);
                                else if (currentLockout.getWebsiteListToAllow().getName().equals(deletedListName))
                                    currentLockout.getWebsiteListToAllow().setName("");
                                else if (currentLockout.getWebsiteListToAllow().getName().equals(nameOfRenamedList))
                                    currentLockout.getWebsiteListToAllow().setName(listName);
                            }
                        }
                    }
                    // pass the modified lockouts back to the activity
                    ((EditLockoutActivity) context).restoreLockoutPeriods(jsonHelper.toJsonTree(lockouts).toString());
                }
                // noSelection follows the saved selection here. The Cancel button and onCancel
                // follow originalUrls instead, because nothing was saved.
                noSelection = selectedUrls.isEmpty();
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edits in selectedUrls are discarded; nothing is sent to the activity.
                noSelection = originalUrls.isEmpty();
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        // The window background is transparent so only the inflated layout draws the dialog's
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Utils.logDebug("LockMeOut.ChooseURLsDialog", "onCancel");
        noSelection = originalUrls.isEmpty();
    }

    /**
     * Tests the selection without one occurrence of url; List.remove leaves the copy unchanged if
     * url is absent.
     */
    public boolean canRemoveUrl(String url) {
        List<String> newUrls = new ArrayList<>(selectedUrls);
        newUrls.remove(url);
        return !isChangeDisallowed(getActivity(), lockoutType, newUrls, true);
    }

    /**
     * Shows the placeholder without filtering the dropdown and marks that no named list is chosen.
     */
    public void resetSpinner() {
        listSpinner.setText(spinnerItems.get(0), false);
        spinnerIndex = 0;
    }

    @Override
    public void onDestroyView() {
        Utils.logDebug("LockMeOut.ChooseURLsDialog", "onDestroyView");
        super.onDestroyView();
    }
}
