/*
 * Shows a time picker for one of seventeen settings and hands the chosen hour and minute to the
 * screen that opened it. newInstance stores the setting id, the starting time and the clock style
 * as fragment arguments. onCreateDialog reads them back to build the platform TimePickerDialog.
 * Its listener routes the result by id: 1 to 13 go to EditLockoutActivity callbacks, 14 to 17 to
 * OptionsActivity callbacks.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.utils.Utils;

public class TimePickerDialogFragment extends CustomAppCompatDialogFragment {

    /**
     * The values go into the arguments Bundle, not fields, so the dialog can be rebuilt with them
     * after the fragment is recreated.
     */
    public static TimePickerDialogFragment newInstance(int id, int hour, int minute, boolean is24HourView) {
        Bundle args = new Bundle();
        // The id only selects the callback the picked time goes to; hour and minute only set where
        // the picker starts.
        args.putInt("id", id);
        args.putInt("hourOfDay", hour);
        args.putInt("minute", minute);
        args.putBoolean("is24HourView", is24HourView);

        TimePickerDialogFragment frag = new TimePickerDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.TimePickerDialog", "onCreateDialog()");
        super.onCreateDialog(savedInstanceState);
        // The arguments are read without a null check, so the fragment must be created through
        // newInstance.
        final Bundle args = getArguments();
        final int id = args.getInt("id");
        int hourOfDay = args.getInt("hourOfDay");
        int minute = args.getInt("minute");
        boolean is24HourView = args.getBoolean("is24HourView");

        // The activity is looked up when the time is set, not when the dialog is built, so a
        // recreated host still receives the result.
        return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The id must match the host's class: ids 1 to 13 cast to EditLockoutActivity and
                // 14 to 17 to OptionsActivity, and a mismatch throws ClassCastException. An id
                // outside 1 to 17 is ignored.
                switch (id) {
                    case (1):
                        ((EditLockoutActivity) getActivity()).onQuickSetDurationSet(hourOfDay, minute);
                        break;
                    case (2): //start clock time
                        ((EditLockoutActivity) getActivity()).onStartClockTimeSet(hourOfDay, minute);
                        break;
                    case (3): //end clock time
                        ((EditLockoutActivity) getActivity()).onEndClockTimeSet(hourOfDay, minute);
                        break;
                    case (4): //duration to lock
                        ((EditLockoutActivity) getActivity()).onDurationToLockSet(hourOfDay, minute);
                        break;
                    case (5): //time allowed to be on
                        ((EditLockoutActivity) getActivity()).onTimeScreenOnTotalAllowedSet(hourOfDay, minute);
                        break;
                    case (6):
                        ((EditLockoutActivity) getActivity()).onTimeScreenOnAppsAllowedSet(hourOfDay, minute);
                        break;
                    case (7):
                        ((EditLockoutActivity) getActivity()).onUsageWindowSet(hourOfDay, minute);
                        break;
                    case (8):
                        ((EditLockoutActivity) getActivity()).onAutoBreakDurationSet(hourOfDay, minute);
                        break;
                    case (9):
                        ((EditLockoutActivity) getActivity()).onAutoBreakIntervalSet(hourOfDay, minute);
                        break;
                    case (10):
                        ((EditLockoutActivity) getActivity()).onAutoClockBreakDurationSet(hourOfDay, minute);
                        break;
                    case (11):
                        ((EditLockoutActivity) getActivity()).onAutoClockBreakIntervalSet(hourOfDay, minute);
                        break;
                    case (12):
                        ((EditLockoutActivity) getActivity()).onManualBreakDurationSet(hourOfDay, minute);
                        break;
                    case (13):
                        ((EditLockoutActivity) getActivity()).onManualBreakIntervalSet(hourOfDay, minute);
                        break;
                    // From this case on, the host is cast to OptionsActivity rather than
                    // EditLockoutActivity.
                    case (14):
                        ((OptionsActivity) getActivity()).onPreventChangesPriorSet(hourOfDay, minute);
                        break;
                    case (15):
                        ((OptionsActivity) getActivity()).onPreventChangesStartTimeSet(hourOfDay, minute);
                        break;
                    case (16):
                        ((OptionsActivity) getActivity()).onPreventChangesEndTimeSet(hourOfDay, minute);
                        break;
                    case (17):
                        ((OptionsActivity) getActivity()).onEmergencyIntervalSet(hourOfDay, minute);
                        break;
                }
            }
        }, hourOfDay, minute, is24HourView);
    }
}
