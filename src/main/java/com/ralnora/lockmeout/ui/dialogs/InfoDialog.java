/*
 * Builds a one-button information dialog whose title and message are picked by an integer id
 * passed in through the fragment arguments. newInstance stores the id in a Bundle, and
 * onCreateDialog reads it back. It then inflates the shared simple-dialog layout and hides that
 * layout's cancel, delete and don't-repeat controls. An if/else chain turns the id into a title
 * resource and a resolved message string, and the OK button only dismisses. The dialog gets a
 * custom view and a transparent window background, so only the inflated layout is drawn.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.utils.Utils;

public class InfoDialog extends CustomAppCompatDialogFragment {

    /**
     * The id travels in the arguments Bundle rather than a field because the framework restores a
     * fragment's arguments when it re-creates the fragment, for example after a rotation, so the
     * same message is rebuilt.
     */
    public static InfoDialog newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);

        InfoDialog frag = new InfoDialog();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.InfoDialog", "onCreateDialog()");
        // The superclass result is discarded; it is called only for its side effects, and the
        // dialog returned below is built here.
        super.onCreateDialog(savedInstanceState);
        // Requires that the fragment was made through newInstance, since getArguments() is
        // dereferenced directly. A Bundle without "id" yields 0, which matches no branch and ends
        // in the WhatsNew fallback.
        final int id = getArguments().getInt("id");

        // No parent is passed, so the view is inflated detached and is only attached when the
        // builder installs it as the dialog content.
        final View view = View.inflate(getActivity(), R.layout.dialog_simple, null);

        CheckBox dontRepeatCheckBox = (CheckBox) view.findViewById(R.id.checkBoxDontRepeatAgain);
        TextView titleView = (TextView) view.findViewById(R.id.txtViewTitle);
        TextView msgView = (TextView) view.findViewById(R.id.txtViewMessage);
        TextView exitButton = (TextView) view.findViewById(R.id.btnOK);
        TextView cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        // The layout is shared with other dialogs, so buttons this dialog does not use are removed
        // with GONE and take no space.
        cancelButton.setVisibility(View.GONE);
        TextView deleteButton = (TextView) view.findViewById(R.id.btnDelete);
        deleteButton.setVisibility(View.GONE);

        dontRepeatCheckBox.setVisibility(View.GONE);

        // Default title kept by every id that does not assign its own titleId, for example id 1
        // and ids 5 to 10.
        int titleId = R.string.LockMeOut;
        // Always overwritten, because the chain below ends in an unconditional else.
        String msgText = "";
        // Generate info message
        if (id == 1)
            msgText = getString(R.string.MsgButtonOpensScreenOff);
        else if (id == 2) {
            titleId = R.string.PasswordProtectUninstall;
            msgText = getString(R.string.MsgProtectUninstall);
        }
        else if (id == 3) {
            titleId = R.string.RequirePasswordToUpdateLockout;
            msgText = getString(R.string.MsgRequirePasswordToUpdate);
        }
        else if (id == 4) {
            titleId = R.string.LockScreenWhenBlocking;
            // The LicenseModule string is formatted into a placeholder of the message. Ids 14, 21,
            // 41, 51, 54 and 57 use the same single-argument pattern.
            msgText = getString(R.string.MsgLockScreenWhenBlocking, getString(R.string.LicenseModule));
        } else if (id == 5) {
            msgText = getString(R.string.MsgSpecialPermissionsNeeded);
        } else if (id == 6) {
            msgText = getString(R.string.MsgCallsDialerBlocking);
        } else if (id == 7) {
            msgText = getString(R.string.MsgSMSBlocking);
        } else if (id == 8) {
            msgText = getString(R.string.MsgCallsPhonebookBlocking);
        } else if (id == 9) {
            msgText = getString(R.string.MsgSMSInboxBlocking);
        } else if (id == 10) {
            msgText = getString(R.string.MsgSMSOutboxBlocking);
        } else if (id == 11) {
            titleId = R.string.SpecialPermissionHint;
            msgText = getString(R.string.MsgRootHint);
        } else if (id == 12) {
            titleId = R.string.SetKeywordMatchingLocation;
            msgText = getString(R.string.MsgSetKeywordMatchingLocation);
        } else if (id == 13) {
            msgText = getString(R.string.MsgShowAsEventInCalendar);
        } else if (id == 14) {
            titleId = R.string.LockMeOutPro;
            msgText = getString(R.string.MsgProOnlyFeatureOptions, getString(R.string.LicenseModule));
        } else if (id == 15) {
            msgText = getString(R.string.MsgBlockNotifications);
        }else if (id == 16){
            msgText = getString(R.string.MsgCannotEmailEventsModulePortion);
        }else if (id == 17){
            msgText = getString(R.string.MsgWhenBlockingPauseUpdates);
        } else if (id == 18){
            titleId = R.string.LimitDailyScreenOnTimeHeader;
            // Two format arguments, filled in order: the advanced-statistics portion, then
            // LicenseModule. Ids 19 and 20 pass only the advanced-statistics portion.
            msgText = getString(R.string.MsgLimitScreenOnTimePortion, getString(R.string.MsgAdvancedStatisticsRequiredPortion), getString(R.string.LicenseModule));
        } else if (id == 19){
            msgText = getString(R.string.MsgMonitorApplicationTimeUsagePortion, getString(R.string.MsgAdvancedStatisticsRequiredPortion));
        } else if (id == 20){
            msgText = getString(R.string.MsgMonitorSponsoredUsagePortion, getString(R.string.MsgAdvancedStatisticsRequiredPortion));
        } else if (id == 21){
            titleId = R.string.ErrorModule;
            msgText = getString(R.string.MsgErrorModule, getString(R.string.LicenseModule));
        } else if (id == 22){
            msgText = getString(R.string.MsgKeyWordBlocking);
        } else if (id == 23){
            msgText = getString(R.string.MsgSmsBodyReplacement);
        }  else if (id == 24){
            msgText = getString(R.string.InMessageSearchMsg);
        }  else if (id == 25){
            msgText = getString(R.string.MsgMessagesBlockedMsg);
        }  else if (id == 26){
            msgText = getString(R.string.KeywordMatchingInfoMsg);
        } else if (id == 27){
            msgText = getString(R.string.IgnoreMessageActionCallLogMsg);
        } else if (id == 28){
            msgText = getString(R.string.IgnoreMessageActionIgnoreMsg);
        } else if (id == 29){
            msgText = getString(R.string.IgnoreMessageActionSendBackMsg);
        } else if (id == 30){
            msgText = getString(R.string.ReplaceBodyTextWithEmptyMsg);
        } else if (id == 31){
            msgText = getString(R.string.ReplaceBodyTextWithActionCarriedOutMsg);
        } else if (id == 32){
            msgText = getString(R.string.ReplaceBodyTextWithCustomTextMsg);
        } else if (id == 33){
            msgText = getString(R.string.RestartComputerNowToFinalizeLockoutMsg);
        } else if (id == 34){
            msgText = getString(R.string.RestartLockMeOutNowToApplySettingsMsg);
        } else if (id == 35){
            titleId = R.string.MsgDismissNotificationAfterAllowedTimeIndicator;
            msgText = getString(R.string.DismissLockedNotificationsOnlyMsg);
        } else if (id == 36){
            titleId = R.string.MsgRemindUserToTakeBreakNoBlockingIndicator;
            msgText = getString(R.string.MsgRemindUserToTakeBreakNoBlockingMsg);
        } else if (id == 37){
            titleId = R.string.MsgRestartLockMeOutToSendAutomaticBreakRemindersNotificationsIndicator;
            msgText = getString(R.string.MsgRestartLockMeOutToSendAutomaticBreakRemindersNotificationsMsg);
        } else if (id == 38){
            titleId = R.string.NotifyMeOfEmergecyEventViaSmsIndicator;
            msgText = getString(R.string.NotifyMeOfEmergecyEventViaSmsMsg);
        } else if (id == 39){
            titleId = R.string.NotifyMeWhenManualBlocksDetectedTitle;
            msgText = getString(R.string.NotifyMeWhenManualBlocksDetectedMsg);
        } else if (id == 40){
            titleId = R.string.NotifyMeWhenReconfigurationsOccurTitle;
            msgText = getString(R.string.NotifyMeWhenReconfigurationsOccurMsg);
        } else if (id == 41){
            titleId = R.string.EditedSendingCredsTitle;
            msgText = getString(R.string.EditedSendingCredsMsg, getString(R.string.LicenseModule));
        } else if (id == 42){
            msgText = getString(R.string.InHandICalendarsMsg);
        } else if (id == 43){
            msgText = getString(R.string.InHandCSVExportMsg);
        } else if (id == 44){
            msgText = getString(R.string.InHandReportMsg);
        } else if (id == 45){
            msgText = getString(R.string.UniversalPWMsg);
        } else if (id == 46){
            msgText = getString(R.string.LockMeWhenOtherAppStartsMsg);
        } else if (id == 47){
            msgText = getString(R.string.LimitPartOfDayToLockMsg);
        } else if (id == 48){
            msgText = getString(R.string.AllowRepeatedLockoutsMsg);
        } else if (id == 49){
            msgText = getString(R.string.PauseUntilMsg);
        } else if (id == 50){
            msgText = getString(R.string.UnpauseEarlyMsg);
        } else if (id == 51){
            titleId = R.string.EditedEventsTitle;
            msgText = getString(R.string.EditedEventsMsg, getString(R.string.LicenseModule));
        } else if (id == 52){
            msgText = getString(R.string.AppDeactivatedMsg);
        }else if (id == 53){
            msgText = getString(R.string.ToEnhanceRemindersMsg);
        } else if (id == 54) {
            titleId = R.string.ShowPersistentChecksumErrorWarningTitle;
            msgText = getString(R.string.ShowPersistentChecksumErrorWarningMsg, getString(R.string.LicenseModule));
        } else if (id == 55) {
            msgText = getString(R.string.PauseUntilTimeOnSelectedDatesMsg);
        } else if (id == 56) {
            msgText = getString(R.string.EmailExportsIncludeReportMsg);
        } else if (id == 57) {
            titleId = R.string.EmailExportIndicatorOptimizationNotWorkingTitle;
            msgText = getString(R.string.EmailExportIndicatorOptimizationNotWorkingMsg, getString(R.string.LicenseModule));
        } else if (id == 58){
            msgText = getString(R.string.MsgDontAllowNewLockout);
        }else {
            // Fallback for any id outside 1 to 58, including 0 and negative values. For example,
            // id 59 shows WhatsNew under the default title.
            msgText = getString(R.string.WhatsNew);
        }

        // Set all the text
        titleView.setText(titleId);

        // titleId is a resource id applied through setText(int), whereas msgText was already
        // resolved to a String, including any formatted arguments.
        msgView.setText(msgText);

        exitButton.setText(R.string.OK);
        // OK reports nothing back to the host activity; the dialog is purely informational.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Setting a custom view means AlertDialog's own title and button areas stay empty, and the
        // inflated layout supplies all visible controls.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        //object created to make background transparent
        ColorDrawable colorDrawable = new ColorDrawable(0);
        // ColorDrawable(0) is fully transparent (ARGB all zero). The window's default frame
        // therefore disappears and only the layout's own drawing shows. getWindow() is non-null
        // here because create() has already built the dialog.
        dialog.getWindow().setBackgroundDrawable(colorDrawable);

        return dialog;
    }
}
