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

    public static InfoDialog newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);

        InfoDialog frag = new InfoDialog();
        frag.w1(args);
        return frag;
    }

    @Override
    public Dialog N1(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.InfoDialog", "onCreateDialog()");
        super.N1(savedInstanceState);
        final int id = p().getInt("id");

        final View view = View.inflate(l(), R.layout.dialog_simple, null);

        CheckBox dontRepeatCheckBox = (CheckBox) view.findViewById(R.id.checkBoxDontRepeatAgain);
        TextView titleView = (TextView) view.findViewById(R.id.txtViewTitle);
        TextView msgView = (TextView) view.findViewById(R.id.txtViewMessage);
        TextView exitButton = (TextView) view.findViewById(R.id.btnOK);
        TextView cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        cancelButton.setVisibility(View.GONE);
        TextView deleteButton = (TextView) view.findViewById(R.id.btnDelete);
        deleteButton.setVisibility(View.GONE);

        dontRepeatCheckBox.setVisibility(View.GONE);

        int titleId = R.string.LockMeOut;
        String msgText = "";
        // Generate info message
        if (id == 1)
            msgText = T(R.string.MsgButtonOpensScreenOff);
        else if (id == 2) {
            titleId = R.string.PasswordProtectUninstall;
            msgText = T(R.string.MsgProtectUninstall);
        }
        else if (id == 3) {
            titleId = R.string.RequirePasswordToUpdateLockout;
            msgText = T(R.string.MsgRequirePasswordToUpdate);
        }
        else if (id == 4) {
            titleId = R.string.LockScreenWhenBlocking;
            msgText = U(R.string.MsgLockScreenWhenBlocking, T(R.string.LicenseModule));
        } else if (id == 5) {
            msgText = T(R.string.MsgSpecialPermissionsNeeded);
        } else if (id == 6) {
            msgText = T(R.string.MsgCallsDialerBlocking);
        } else if (id == 7) {
            msgText = T(R.string.MsgSMSBlocking);
        } else if (id == 8) {
            msgText = T(R.string.MsgCallsPhonebookBlocking);
        } else if (id == 9) {
            msgText = T(R.string.MsgSMSInboxBlocking);
        } else if (id == 10) {
            msgText = T(R.string.MsgSMSOutboxBlocking);
        } else if (id == 11) {
            titleId = R.string.SpecialPermissionHint;
            msgText = T(R.string.MsgRootHint);
        } else if (id == 12) {
            titleId = R.string.SetKeywordMatchingLocation;
            msgText = T(R.string.MsgSetKeywordMatchingLocation);
        } else if (id == 13) {
            msgText = T(R.string.MsgShowAsEventInCalendar);
        } else if (id == 14) {
            titleId = R.string.LockMeOutPro;
            msgText = U(R.string.MsgProOnlyFeatureOptions, T(R.string.LicenseModule));
        } else if (id == 15) {
            msgText = T(R.string.MsgBlockNotifications);
        }else if (id == 16){
            msgText = T(R.string.MsgCannotEmailEventsModulePortion);
        }else if (id == 17){
            msgText = T(R.string.MsgWhenBlockingPauseUpdates);
        } else if (id == 18){
            titleId = R.string.LimitDailyScreenOnTimeHeader;
            msgText = U(R.string.MsgLimitScreenOnTimePortion, T(R.string.MsgAdvancedStatisticsRequiredPortion), T(R.string.LicenseModule));
        } else if (id == 19){
            msgText = U(R.string.MsgMonitorApplicationTimeUsagePortion, T(R.string.MsgAdvancedStatisticsRequiredPortion));
        } else if (id == 20){
            msgText = U(R.string.MsgMonitorSponsoredUsagePortion, T(R.string.MsgAdvancedStatisticsRequiredPortion));
        } else if (id == 21){
            titleId = R.string.ErrorModule;
            msgText = U(R.string.MsgErrorModule, T(R.string.LicenseModule));
        } else if (id == 22){
            msgText = T(R.string.MsgKeyWordBlocking);
        } else if (id == 23){
            msgText = T(R.string.MsgSmsBodyReplacement);
        }  else if (id == 24){
            msgText = T(R.string.InMessageSearchMsg);
        }  else if (id == 25){
            msgText = T(R.string.MsgMessagesBlockedMsg);
        }  else if (id == 26){
            msgText = T(R.string.KeywordMatchingInfoMsg);
        } else if (id == 27){
            msgText = T(R.string.IgnoreMessageActionCallLogMsg);
        } else if (id == 28){
            msgText = T(R.string.IgnoreMessageActionIgnoreMsg);
        } else if (id == 29){
            msgText = T(R.string.IgnoreMessageActionSendBackMsg);
        } else if (id == 30){
            msgText = T(R.string.ReplaceBodyTextWithEmptyMsg);
        } else if (id == 31){
            msgText = T(R.string.ReplaceBodyTextWithActionCarriedOutMsg);
        } else if (id == 32){
            msgText = T(R.string.ReplaceBodyTextWithCustomTextMsg);
        } else if (id == 33){
            msgText = T(R.string.RestartComputerNowToFinalizeLockoutMsg);
        } else if (id == 34){
            msgText = T(R.string.RestartLockMeOutNowToApplySettingsMsg);
        } else if (id == 35){
            titleId = R.string.MsgDismissNotificationAfterAllowedTimeIndicator;
            msgText = T(R.string.DismissLockedNotificationsOnlyMsg);
        } else if (id == 36){
            titleId = R.string.MsgRemindUserToTakeBreakNoBlockingIndicator;
            msgText = T(R.string.MsgRemindUserToTakeBreakNoBlockingMsg);
        } else if (id == 37){
            titleId = R.string.MsgRestartLockMeOutToSendAutomaticBreakRemindersNotificationsIndicator;
            msgText = T(R.string.MsgRestartLockMeOutToSendAutomaticBreakRemindersNotificationsMsg);
        } else if (id == 38){
            titleId = R.string.NotifyMeOfEmergecyEventViaSmsIndicator;
            msgText = T(R.string.NotifyMeOfEmergecyEventViaSmsMsg);
        } else if (id == 39){
            titleId = R.string.NotifyMeWhenManualBlocksDetectedTitle;
            msgText = T(R.string.NotifyMeWhenManualBlocksDetectedMsg);
        } else if (id == 40){
            titleId = R.string.NotifyMeWhenReconfigurationsOccurTitle;
            msgText = T(R.string.NotifyMeWhenReconfigurationsOccurMsg);
        } else if (id == 41){
            titleId = R.string.EditedSendingCredsTitle;
            msgText = U(R.string.EditedSendingCredsMsg, T(R.string.LicenseModule));
        } else if (id == 42){
            msgText = T(R.string.InHandICalendarsMsg);
        } else if (id == 43){
            msgText = T(R.string.InHandCSVExportMsg);
        } else if (id == 44){
            msgText = T(R.string.InHandReportMsg);
        } else if (id == 45){
            msgText = T(R.string.UniversalPWMsg);
        } else if (id == 46){
            msgText = T(R.string.LockMeWhenOtherAppStartsMsg);
        } else if (id == 47){
            msgText = T(R.string.LimitPartOfDayToLockMsg);
        } else if (id == 48){
            msgText = T(R.string.AllowRepeatedLockoutsMsg);
        } else if (id == 49){
            msgText = T(R.string.PauseUntilMsg);
        } else if (id == 50){
            msgText = T(R.string.UnpauseEarlyMsg);
        } else if (id == 51){
            titleId = R.string.EditedEventsTitle;
            msgText = U(R.string.EditedEventsMsg, T(R.string.LicenseModule));
        } else if (id == 52){
            msgText = T(R.string.AppDeactivatedMsg);
        }else if (id == 53){
            msgText = T(R.string.ToEnhanceRemindersMsg);
        } else if (id == 54) {
            titleId = R.string.ShowPersistentChecksumErrorWarningTitle;
            msgText = U(R.string.ShowPersistentChecksumErrorWarningMsg, T(R.string.LicenseModule));
        } else if (id == 55) {
            msgText = T(R.string.PauseUntilTimeOnSelectedDatesMsg);
        } else if (id == 56) {
            msgText = T(R.string.EmailExportsIncludeReportMsg);
        } else if (id == 57) {
            titleId = R.string.EmailExportIndicatorOptimizationNotWorkingTitle;
            msgText = U(R.string.EmailExportIndicatorOptimizationNotWorkingMsg, T(R.string.LicenseModule));
        } else if (id == 58){
            msgText = T(R.string.MsgDontAllowNewLockout);
        }else {
            msgText = T(R.string.WhatsNew);
        }

        // Set all the text
        titleView.setText(titleId);

        msgView.setText(msgText);

        exitButton.setText(R.string.OK);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                J1();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(l());
        builder.setView(view);

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        //object created to make background transparent
        ColorDrawable colorDrawable = new ColorDrawable(0);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);

        return dialog;
    }
}
