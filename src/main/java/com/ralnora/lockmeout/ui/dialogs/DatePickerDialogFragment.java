/*
 * Wraps the platform DatePickerDialog, starting it on the year, month and day passed in the
 * arguments. The picked date goes to the host EditLockoutActivity according to the "id" argument:
 * 1 calls onStartDateSet, 2 calls onEndDateSet, and any other id does nothing. Months use
 * DatePickerDialog's zero-based numbering, both in and out.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.utils.Utils;

public class DatePickerDialogFragment extends CustomAppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.DatePickerDialog", "onCreateDialog()");
        // The superclass call is made only to restore the saved tag; its dialog is replaced by the
        // date picker.
        super.onCreateDialog(savedInstanceState);

        final Bundle bundle = getArguments();
        final int id = bundle.getInt("id");
        int year = bundle.getInt("year");
        int month = bundle.getInt("month");
        int day = bundle.getInt("dayOfMonth");

        DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int pickedYear, int pickedMonth, int pickedDay) {
                        // The picked values are passed through unchanged, so a January pick
                        // arrives as month 0.
                        switch (id) {
                            case 1:
                                ((EditLockoutActivity) getActivity())
                                        .onStartDateSet(pickedYear, pickedMonth, pickedDay);
                                break;
                            case 2:
                                ((EditLockoutActivity) getActivity())
                                        .onEndDateSet(pickedYear, pickedMonth, pickedDay);
                        }
                    }
                }, year, month, day);

        return datePicker;
    }

    /**
     * Stores the id and start date in arguments so they survive recreation; month is expected
     * zero-based.
     */
    public static DatePickerDialogFragment newInstance(int id, int year, int month, int day) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("year", year);
        args.putInt("month", month) ;
        args.putInt("dayOfMonth", day);

        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        datePickerDialogFragment.setArguments(args);
        return datePickerDialogFragment;
    }
}
