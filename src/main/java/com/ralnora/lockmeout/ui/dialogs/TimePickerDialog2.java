package com.ralnora.lockmeout.ui.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.utils.Utils;

public class TimePickerDialog2 extends CustomAppCompatDialogFragment {

    public static TimePickerDialog2 newInstance(int id, int hour, int minute, boolean is24HourView) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("hourOfDay", hour);
        args.putInt("minute", minute);
        args.putBoolean("is24HourView", is24HourView);

        TimePickerDialog2 frag = new TimePickerDialog2();
        frag.w1(args);
        return frag;
    }

    @Override
    public Dialog N1(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.TimePickerDialog", "onCreateDialog()");
        super.N1(savedInstanceState);
        final Bundle args = p();
        final int id = args.getInt("id");
        int hourOfDay = args.getInt("hourOfDay");
        int minute = args.getInt("minute");
        boolean is24HourView = args.getBoolean("is24HourView");

        return new TimePickerDialog(l(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                switch (id) {
                    case (1):
                        ((EditLockoutActivity) l()).onQuickSetDurationSet2(hourOfDay, minute);
                        break;
                    case (2): //start clock time
                        ((EditLockoutActivity) l()).onStartClockTimeSet(hourOfDay, minute);
                        break;
                    case (3): //end clock time
                        ((EditLockoutActivity) l()).onEndClockTimeSet(hourOfDay, minute);
                        break;
                    case (4): //duration to lock
                        ((EditLockoutActivity) l()).onDurationToLockSet(hourOfDay, minute);
                        break;
                    case (5): //time allowed to be on
                        ((EditLockoutActivity) l()).onTimeScreenOnTotalAllowedSet(hourOfDay, minute);
                        break;
                    case (6):
                        ((EditLockoutActivity) l()).onTimeScreenOnAppsAllowedSet(hourOfDay, minute);
                        break;
                    case (7):
                        ((EditLockoutActivity) l()).onUsageWindowSet(hourOfDay, minute);
                        break;
                    case (8):
                        ((EditLockoutActivity) l()).onAutoBreakDurationSet(hourOfDay, minute);
                        break;
                    case (9):
                        ((EditLockoutActivity) l()).onAutoBreakIntervalSet(hourOfDay, minute);
                        break;
                    case (10):
                        ((EditLockoutActivity) l()).onAutoClockBreakDurationSet(hourOfDay, minute);
                        break;
                    case (11):
                        ((EditLockoutActivity) l()).onAutoClockBreakIntervalSet(hourOfDay, minute);
                        break;
                    case (12):
                        ((EditLockoutActivity) l()).onManualBreakDurationSet(hourOfDay, minute);
                        break;
                    case (13):
                        ((EditLockoutActivity) l()).onManualBreakIntervalSet(hourOfDay, minute);
                        break;
                    case (14):
                        ((OptionsActivity) l()).onStartTimeSet(hourOfDay, minute);
                        break;
                    case (15):
                        ((OptionsActivity) l()).onEndTimeSet(hourOfDay, minute);
                        break;
                    case (16):
                        ((OptionsActivity) l()).onDurationTimeSet(hourOfDay, minute);
                        break;
                    case (17):
                        ((OptionsActivity) l()).onIntervalTimeSet(hourOfDay, minute);
                        break;
                }
            }
        }, hourOfDay, minute, is24HourView);
    }
}
