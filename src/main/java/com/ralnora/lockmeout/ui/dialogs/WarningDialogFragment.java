/*
 * Builds one of many warning, permission and confirmation dialogs from a single shared layout. The
 * integer id passed to newInstance chooses the text, title, button labels and checkbox.
 * newInstance stores every input in the arguments Bundle, and onCreateDialog reads them back,
 * fills the views and wires the button and checkbox listeners, which branch again on the same id.
 * Positive clicks call into the hosting activity, and where the host's concrete class varies, that
 * class decides which method runs. Several negative clicks and every cancel go through
 * dispatchDialogAction to report a refusal, and a preferences editor created once per dialog is
 * shared by the listeners.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.adapters.LockoutAdapter;
import com.ralnora.lockmeout.ui.DialogHostActivity;
import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.ui.SetDailyScheduleActivity;
import com.ralnora.lockmeout.ui.SettingsActivity;
import com.ralnora.lockmeout.ui.UsageStatisticsActivity;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

public class WarningDialogFragment extends CustomAppCompatDialogFragment {

    /**
     * Set in onCreateDialog from the host activity and passed to createEditor to choose which
     * preferences the editor writes.
     */
    private String preferencesName;
    /**
     * Kept as a field rather than a local because onCancel and dispatchDialogAction run outside
     * onCreateDialog and need it, so onCreateDialog must run first.
     */
    private int dialogId;

    /**
     * Inputs go into the arguments Bundle rather than fields, so they survive when the framework
     * recreates the fragment and are read back in onCreateDialog. Each id reads only some of them,
     * for example durationLockoutMs only for id 1 and reasonChangesDenied only for id 23, so
     * callers may pass false or 0 for the rest.
     */
    public static WarningDialogFragment newInstance(int id, long durationLockoutMs, boolean continueEnablingLockout, boolean continueSettingDaysOfWeek,
                                                    boolean isCurrent, boolean isLockout, int reasonChangesDenied) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putLong("durationLockoutMs", durationLockoutMs);
        args.putBoolean("continueEnablingLockout", continueEnablingLockout);
        args.putBoolean("continueSettingDaysOfWeek", continueSettingDaysOfWeek);
        args.putBoolean("isCurrent", isCurrent);
        args.putBoolean("isLockout", isLockout);
        args.putInt("reasonChangesDenied", reasonChangesDenied);
        WarningDialogFragment fragment = new WarningDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.WarningDialog", "onCreateDialog()");

        // The dialog returned by super is discarded, and a new AlertDialog is built at the end of
        // this method.
        super.onCreateDialog(savedInstanceState);
        preferencesName = Utils.getActivityName(getActivity());
        // The preferences and editor are created on each dialog creation and captured by the
        // listeners below, so writes made from clicks go through this same editor.
        PreferencesProvider.MultiProcessSharedPreferences preferences = new PreferencesProvider.MultiProcessSharedPreferences(getActivity().getApplicationContext());
        PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor preferencesEditor = preferences.createEditor(preferencesName);

        Bundle args = getArguments();
        dialogId = args.getInt("id");
        long durationLockoutMs = args.getLong("durationLockoutMs");
        // Only the positive path for ids 1, 7 and 8 reads the two continue flags.
        boolean continueEnablingLockout = args.getBoolean("continueEnablingLockout");
        boolean continueSettingDaysOfWeek = args.getBoolean("continueSettingDaysOfWeek");
        // isCurrent is read only by id 22, and isLockout only by id 23.
        boolean isCurrent = args.getBoolean("isCurrent");
        boolean isLockout = args.getBoolean("isLockout");
        int reasonChangesDenied = args.getInt("reasonChangesDenied");

        // Every variant shares this one inflated view, and the branches below only change its
        // texts, visibility and enabled states.
        View rootView = View.inflate(getActivity(), 2131492923, null);
        CheckBox checkBox = rootView.findViewById(R.id.textCheckBox);
        TextView textTitle = rootView.findViewById(R.id.textTitle);
        TextView textMessage = rootView.findViewById(R.id.textMessage);
        TextView textPositive = rootView.findViewById(R.id.textPositive);
        TextView textNegative = rootView.findViewById(R.id.textNegative);
        TextView textDismiss = rootView.findViewById(R.id.textDismiss);

        // Branches that don't override these keep them: ids 1, 7, 8, 9, 10, 19, 20 and 24 keep
        // this title, and id 24 also keeps this positive label.
        int dialogTitleResId = 2131886344;
        int positiveButtonResId = 2131886138;

        // The chain picks message, negative label, title and positive label by id. Any id not
        // matched falls to the final else.
        if(dialogId == 1) {
            // durationLockoutMs is formatted into the message by Utils.formatDuration with a fixed
            // set of flags.
            textMessage.setText(getString(2131886353, Utils.formatDuration(getActivity(), false, false, true, true, false, durationLockoutMs)));
            textNegative.setText(2131886127);
            positiveButtonResId = 2131886138;
        }
        else if(dialogId == 2) {
            textMessage.setText(getString(2131886295));
            textNegative.setText(2131886222);
            dialogTitleResId = 2131886331;
            positiveButtonResId = 2131886129;
        }
        else if(dialogId == 3) {
            textMessage.setText(getString(2131886306));
            textNegative.setText(2131886222);
            dialogTitleResId = 2131886331;
            positiveButtonResId = 2131886129;
        }
        else if(dialogId == 18) {
            textMessage.setText(getString(2131886305));
            textNegative.setText(2131886222);
            dialogTitleResId = 2131886331;
            positiveButtonResId = 2131886129;
        }
        else if(dialogId == 4) {
            textMessage.setText(getString(2131886354));
            textNegative.setText(2131886127);
            dialogTitleResId = 2131886133;
            positiveButtonResId = 2131886138;
        }
        else if(dialogId == 5) {
            textMessage.setText(getString(2131886307));
            textNegative.setText(2131886222);
            dialogTitleResId = 2131886331;
            positiveButtonResId = 2131886129;
        }
        else if(dialogId == 6) {
            textMessage.setText(getString(2131886354));
            textNegative.setText(2131886127);
            dialogTitleResId = 2131886326;
            positiveButtonResId = 2131886138;
        }
        else if(dialogId == 7) {
            // formatClockTime takes hour, then minute, as at 235, so the message shows 3:00 and 3:10.
            textMessage.setText(getString(2131886347, Utils.formatClockTime(getContext(), 3, 0), Utils.formatClockTime(getContext(), 3, 10)));
            textNegative.setText(2131886127);
            positiveButtonResId = 2131886138;
        }
        else if(dialogId == 8) {
            textMessage.setText(getString(2131886348, Utils.formatClockTime(getContext(), 3, 0), Utils.formatClockTime(getContext(), 3, 10)));
            textNegative.setText(2131886127);
            positiveButtonResId = 2131886138;
        }
        else if(dialogId == 9) {
            textMessage.setText(getString(2131886349, Utils.formatClockTime(getContext(), 3, 0), Utils.formatClockTime(getContext(), 3, 10)));
            textNegative.setText(2131886127);
            positiveButtonResId = 2131886138;
        }
        else if(dialogId == 15) {
            // Not cancelable, so back or an outside touch does nothing and onCancel never fires
            // for this id. The user must either tick the checkbox and confirm, or press the
            // negative button, which closes the task.
            setCancelable(false);
            // Positive starts disabled and greyed, and the checkbox listener below enables it once
            // ticked. Ids 11 and 17 use the same gate.
            textPositive.setEnabled(false);
            textPositive.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
            textNegative.setText(2131886124);
            // Each of the three spans opens a fixed web address. setClickableLinks receives the
            // full message and, for each span, the piece of text it is attached to.
            ClickableSpan dontKillMyAppSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Utils.openUrl(getActivity(), "https://dontkillmyapp.com", null);
                }
            };
            ClickableSpan termsSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Utils.openUrl(getActivity(), "https://www.appmaker.example/terms-of-service", null);
                }
            };
            ClickableSpan privacySpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Utils.openUrl(getActivity(), "https://www.appmaker.example/privacy-policy", null);
                }
            };
            Utils.setClickableLinks(textMessage, getString(2131886314), getString(2131886767), dontKillMyAppSpan, getString(2131886216), privacySpan, getString(2131886635), termsSpan, false);
            dialogTitleResId = 2131886345;
            positiveButtonResId = 2131886129;
        }
        else if(dialogId == 10) {
            textMessage.setText(getString(2131886355));
            textNegative.setText(2131886127);
            positiveButtonResId = 2131886138;
        }
        else if(dialogId == 11) {
            textMessage.setText(getString(2131886312));
            textNegative.setText(2131886222);
            // Disabled until the checkbox below is ticked.
            textPositive.setEnabled(false);
            textPositive.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
            dialogTitleResId = 2131886331;
            positiveButtonResId = 2131886129;
        }
        else if(dialogId == 13) {
            textMessage.setText(getString(2131886303));
            textNegative.setText(2131886222);
            dialogTitleResId = 2131886331;
            positiveButtonResId = 2131886129;
        }
        else if(dialogId == 16) {
            textMessage.setText(getString(2131886297));
            // With the negative hidden a single button remains, so this variant can only be
            // acknowledged or cancelled.
            textNegative.setVisibility(View.GONE);
            // Written as soon as the dialog is built, not on a click, and commit writes
            // synchronously. The flag is therefore set even if the user leaves without pressing
            // anything, and recreation only writes the same value again.
            preferencesEditor.putBoolean("cannotAffordDialogShown", true).commit();
            dialogTitleResId = 2131886343;
            positiveButtonResId = 2131886129;
        }
        else if(dialogId == 17) {
            textMessage.setText(getString(2131886350));
            textNegative.setText(2131886222);
            textPositive.setEnabled(false);
            textPositive.setTextColor(getResources().getColor(android.R.color.tertiary_text_dark));
            dialogTitleResId = 2131886331;
            positiveButtonResId = 2131886129;
        }
        else if(dialogId == 14) {
            textMessage.setText(getString(2131886354));
            textNegative.setText(2131886127);
            dialogTitleResId = 2131886438;
            positiveButtonResId = 2131886138;
        }
        else if(dialogId == 19) {
            textMessage.setText(getString(2131886352));
            textNegative.setVisibility(View.GONE);
            positiveButtonResId = 2131886129;
        }
        else if(dialogId == 20) {
            textMessage.setText(getString(2131886356));
            textNegative.setText(2131886127);
            positiveButtonResId = 2131886138;
        }
        else if(dialogId == 21) {
            textMessage.setText(getString(2131886309));
            textNegative.setText(2131886222);
            dialogTitleResId = 2131886331;
            positiveButtonResId = 2131886129;
        }
        else if(dialogId == 22) {
            // isCurrent picks between two messages for the same dialog.
            textMessage.setText(getString(isCurrent ? 2131886299 : 2131886300));
            // One of two three-button variants, where negative and dismiss carry different
            // actions. For other ids the dismiss view is hidden.
            textNegative.setText(2131886136);
            textDismiss.setText(2131886222);
            dialogTitleResId = 2131886327;
            positiveButtonResId = 2131886121;
        }
        else if(dialogId == 23) {
            // Starts empty, so any reasonChangesDenied other than 1, 2 or 3 shows a blank message.
            String message = "";
            if(reasonChangesDenied == 1) {
                message = isLockout ? getString(2131886591) : getString(2131886593);
            }
            else if(reasonChangesDenied == 2) {
                message = isLockout ? getString(2131886596) : getString(2131886598);
            }
            else if(reasonChangesDenied == 3) {
                // Reads the stored window bounds with defaults for unset keys. With nothing saved,
                // the message is formatted with 7:00 and 23:00.
                int startHour = preferences.getInt("preventChangesDuringTimeStartHour", 7);
                int startMinute = preferences.getInt("preventChangesDuringTimeStartMinute", 0);
                int endHour = preferences.getInt("preventChangesDuringTimeEndHour", 23);
                int endMinute = preferences.getInt("preventChangesDuringTimeEndMinute", 0);
                message = getString(2131886595, Utils.formatClockTime(getContext(), startHour, startMinute), Utils.formatClockTime(getContext(), endHour, endMinute));
            }
            textMessage.setText(message);
            textNegative.setText(2131886130);
            textDismiss.setText(2131886222);
            dialogTitleResId = 2131886316;
            positiveButtonResId = 2131886362;
        }
        else if(dialogId == 24) {
            textNegative.setText(2131886127);
            textMessage.setText(getString(2131886446));
        }
        else if(dialogId == 25) {
            textNegative.setVisibility(View.GONE);
            textMessage.setText(getString(2131886444));
            dialogTitleResId = 2131886738;
            positiveButtonResId = 2131886129;
        }
        else {
            textMessage.setText(getString(2131886308));
            // Both buttons are hidden and cancel is turned off, so this fallback shows its message
            // with no in-dialog control.
            textPositive.setVisibility(View.INVISIBLE);
            textNegative.setVisibility(View.INVISIBLE);
            setCancelable(false);
            dialogTitleResId = 2131886333;
            positiveButtonResId = 2131886129;
        }
        // Applied after the chain so every branch, including those that set neither value, gets a
        // title and a positive label.
        textTitle.setText(dialogTitleResId);
        textPositive.setText(positiveButtonResId);
        // Only ids 22 and 23 give the dismiss view a label, so it is hidden for all other ids.
        if(dialogId != 22 && dialogId != 23) {
            textDismiss.setVisibility(View.GONE);
        }
        // The checkbox is shown only for ids 11, 15, 17 and 20, each with its own label.
        if(dialogId == 11 || dialogId == 17) {
            checkBox.setText(2131886229);
        }
        else if(dialogId == 15) {
            checkBox.setText(2131886227);
        }
        else if(dialogId == 20) {
            checkBox.setText(2131886228);
        }
        else {
            checkBox.setVisibility(View.GONE);
        }
        // Positive's enabled state follows the checkbox, but the colour is swapped only for ids
        // 15, 17 and 11, whose positive started greyed. For id 15, ticking enables it with the
        // resource colour, and unticking disables it and greys it again.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textPositive.setEnabled(checkBox.isChecked());
                if(dialogId == 15 || dialogId == 17 || dialogId == 11) {
                    textPositive.setTextColor((checkBox.isChecked() ? getResources().getColor(2131100608) : getResources().getColor(android.R.color.tertiary_text_dark)));
                }
            }
        });
        // Each branch calls into the host activity and then dismisses. The casts assume the host's
        // concrete type for that id.
        textPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogId == 2) {
                    // getClass().equals matches only the exact class, so a subclass host falls
                    // through every branch and the dialog simply dismisses.
                    Class aClass = getActivity().getClass();
                    if (aClass.equals(SettingsActivity.class)) {
                        ((SettingsActivity) getActivity()).startEntryPasswordFlow();
                    } else if (aClass.equals(EditLockoutActivity.class)) {
                        ((EditLockoutActivity) getActivity()).startPermissionRequest();
                    } else if (aClass.equals(UsageStatisticsActivity.class)) {
                        ((UsageStatisticsActivity) getActivity()).startPermissionRequest();
                    } else if (aClass.equals(OptionsActivity.class)) {
                        ((OptionsActivity) getActivity()).requestOverlayPermission();
                    }
                    // Runs whichever host matched, including when none did.
                    dismiss();
                }
                else if (dialogId == 3) {
                    // Any host that is neither of the first two classes is cast to
                    // UsageStatisticsActivity.
                    Class aClass = getActivity().getClass();
                    if (aClass.equals(SettingsActivity.class)) {
                        ((SettingsActivity) getActivity()).requestOverlayPermission();
                    } else if (aClass.equals(EditLockoutActivity.class)) {
                        ((EditLockoutActivity) getActivity()).requestAccessibilityPermission();
                    } else {
                        ((UsageStatisticsActivity) getActivity()).requestOverlayPermission();
                    }
                    dismiss();
                }
                else if (dialogId == 18) {
                    Class aClass = getActivity().getClass();
                    if (aClass.equals(SettingsActivity.class)) {
                        ((SettingsActivity) getActivity()).requestUsagePermission();
                    } else if (aClass.equals(EditLockoutActivity.class)) {
                        ((EditLockoutActivity) getActivity()).startSpecialPermissionRequest();
                    }
                    dismiss();
                }
                else if (dialogId == 5) {
                    Class aClass = getActivity().getClass();
                    if (aClass.equals(SettingsActivity.class)) {
                        ((SettingsActivity) getActivity()).requestNotificationPermission();
                    } else if(aClass.equals(EditLockoutActivity.class)) {
                        ((EditLockoutActivity) getActivity()).requestOverlayPermission();
                    }
                    dismiss();
                }
                else if (dialogId == 11) {
                    ((OptionsActivity) getActivity()).onPermissionCheck();
                    dismiss();
                }
                else if (dialogId == 1 && getActivity() instanceof SetDailyScheduleActivity) {
                    // The weekday screen's card that asked switches its lockout on.
                    ((LockoutAdapter) ((RecyclerView) getActivity().findViewById(R.id.recyclerView_cardList)).getAdapter()).enableWarnedLockout();
                    dismiss();
                }
                else if(dialogId == 1 || dialogId == 7 || dialogId == 8) {
                    if(continueEnablingLockout) {
                        ((EditLockoutActivity) getActivity()).checkSwitchSilently(true, true);
                    }
                    else if(continueSettingDaysOfWeek) {
                        ((EditLockoutActivity) getActivity()).selectAllDays();
                    }
                    else {
                        ((EditLockoutActivity) getActivity()).continueSettingNewTime();
                    }
                    dismiss();
                }
                else if (dialogId == 9) {
                    ((OptionsActivity) getActivity()).togglePreventChangesUsage();
                    dismiss();
                }
                else if (dialogId == 4) {
                    ((UsageStatisticsActivity) getActivity()).clearStatistics();
                    dismiss();
                }
                else if (dialogId == 6) {
                    ((EditLockoutActivity) getActivity()).deleteLockout();
                    dismiss();
                }
                else if (dialogId == 15) {
                    // commit writes synchronously, so acceptance is stored before termsPending is
                    // cleared on the settings host.
                    preferencesEditor.putBoolean("acceptedTerms", true).commit();
                    ((SettingsActivity) getActivity()).termsPending = false;
                    dismiss();
                }
                else if (dialogId == 10) {
                    ((EditLockoutActivity) getActivity()).checkSwitchSilently(false, false);
                    dismiss();
                }
                else if (dialogId == 22) {
                    ((EditLockoutActivity) getActivity()).uncheckSwitchSilently(false);
                    dismiss();
                }
                else if (dialogId == 13) {
                    ((EditLockoutActivity) getActivity()).requestBackgroundLocationPermission();
                    dismiss();
                }
                else if (dialogId == 14) {
                    ((SettingsActivity) getActivity()).removeAdminAndOpenAppSettings();
                    dismiss();
                }
                else if (dialogId == 17) {
                    ((OptionsActivity) getActivity()).requestDeviceAdmin();
                    dismiss();
                }
                else if (dialogId == 20) {
                    // The preference changes only when the box is ticked, but the switch is
                    // checked either way.
                    if(checkBox.isChecked()) {
                        preferencesEditor.putBoolean("warnNoBlockedApps", false).commit();
                    }
                    ((EditLockoutActivity) getActivity()).checkSwitchSilently(false, true);
                    dismiss();
                }
                else if(dialogId == 21) {
                    Class aClass = getActivity().getClass();
                    if (aClass.equals(SettingsActivity.class)) {
                        ((SettingsActivity) getActivity()).requestDoNotDisturbPermission();
                    } else if (aClass.equals(EditLockoutActivity.class)) {
                        ((EditLockoutActivity) getActivity()).requestAdminPermission();
                    }
                    dismiss();
                }
                else if(dialogId == 23) {
                    // Hands off to a password prompt on the host, and 6 is passed through as
                    // given.
                    Utils.showPasswordPrompt((DialogHostActivity) getActivity(), 6);
                    dismiss();
                }
                else if(dialogId == 24) {
                    ((EditLockoutActivity) getActivity()).toggleBreakModeRadio();
                    dismiss();
                }
                else {
                    // Ids with no positive action, such as 16, 19, 25 and the fallback, only
                    // close.
                    dismiss();
                }
            }
        });
        textNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These six ids treat the negative button as a refusal and report it the same way
                // a cancel does.
                if(dialogId == 3 || dialogId == 18 || dialogId == 11 || dialogId == 2 || dialogId == 17 || dialogId == 13) {
                    dispatchDialogAction();
                }
                else if(dialogId == 10) {
                    // Finishes the host activity rather than continuing with the switch.
                    getActivity().finish();
                }
                else if(dialogId == 15) {
                    // When the host is the root of its task, the whole task closes directly.
                    // Otherwise a broadcast, limited by setPackage to this app's package, carries
                    // the request.
                    if(getActivity().isTaskRoot()) {
                        getActivity().finishAndRemoveTask();
                    }
                    else {
                        getActivity().sendBroadcast((new Intent("com.ralnora.lockmeout.INTENT_FINISH_AND_REMOVE_TASK")).setPackage(getActivity().getPackageName()));
                    }
                }
                else if(dialogId == 22) {
                    ((EditLockoutActivity) getActivity()).uncheckSwitchSilently(true);
                }
                else if(dialogId == 23) {
                    ((EditLockoutActivity) getActivity()).launchPaidExit();
                }
                // Runs after every branch. dismiss does not call onCancel, so dispatchDialogAction
                // runs at most once on this path.
                dismiss();
            }
        });
        // Shown only for ids 22 and 23, it closes the dialog without any host call.
        textDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Only the custom view supplies controls, and the builder adds no buttons of its own.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        final AlertDialog dialog = builder.create();
        // A transparent window background leaves only the inflated layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Back or an outside touch on a cancelable variant ends here, and it is reported just like
        // the negative button for the listed ids.
        super.onCancel(dialogInterface);
        Utils.logDebug("LockMeOut.WarningDialog", "onCancel");
        dispatchDialogAction();
    }

    // Reports the declined request back to the hosting activity
    private void dispatchDialogAction() {
        // Refusals reach the host through its own result methods, using a per-id request code,
        // result code 0 (RESULT_CANCELED) and null data. For id 13, hasPaidExit is cleared and the
        // host is told both location permissions were denied. Ids not listed here, such as 15, do
        // nothing.
        if(dialogId == 17) {
            ((OptionsActivity) getActivity()).onActivityResult(1, 0, null);
        }
        else if(dialogId == 3) {
            // Only EditLockoutActivity and UsageStatisticsActivity hosts are notified, so a
            // SettingsActivity host gets no callback for id 3.
            Class aClass = getActivity().getClass();
            if(aClass.equals(EditLockoutActivity.class)) {
                ((EditLockoutActivity) getActivity()).onActivityResult(2, 0, null);
            }
            else if(aClass.equals(UsageStatisticsActivity.class)) {
                ((UsageStatisticsActivity) getActivity()).onActivityResult(2, 0, null);
            }
        }
        else if(dialogId == 18) {
            ((EditLockoutActivity) getActivity()).onActivityResult(6, 0, null);
        }
        else if(dialogId == 11) {
            ((OptionsActivity) getActivity()).clearUninstallPassword();
        }
        else if(dialogId == 2) {
            // For id 2 only an EditLockoutActivity host hears the refusal, and other hosts get
            // nothing.
            Class aClass = getActivity().getClass();
            if(aClass.equals(EditLockoutActivity.class)) {
                ((EditLockoutActivity) getActivity()).onActivityResult(3, 0, null);
            }
        }
        else if(dialogId == 13) {
            ((EditLockoutActivity) getActivity()).hasPaidExit = false;
            ((EditLockoutActivity) getActivity()).onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        }
    }
}
