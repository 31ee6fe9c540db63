/*
 * Shows a number picker limited to 1 to 300 and seeded with a caller-supplied value, under a title
 * chosen by id. On OK it passes the selection straight to the hosting activity: ids 1 and 2 go to
 * EditLockoutActivity.setAllowedCount and every other id to
 * OptionsActivity.onEmergencyAllowanceChanged. Cancel just dismisses.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.utils.Utils;

public class NumberPickerDialog extends CustomAppCompatDialogFragment {

    /**
     * Both the id and the starting value are stored as arguments so they are restored if the
     * framework re-creates the fragment.
     */
    public static NumberPickerDialog newInstance(int id, int originalValue) {
        NumberPickerDialog frag = new NumberPickerDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("originalValue", originalValue);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.NumberPickerDialog", "onCreateDialog()");
        super.onCreateDialog(savedInstanceState);
        final Bundle args = getArguments();
        final int id = args.getInt("id");
        int originalValue = args.getInt("originalValue");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = View.inflate(getActivity(), R.layout.dialog_number_picker, null);
        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.numberPicker);

        final TextView titleView = (TextView) view.findViewById(R.id.txtViewTitle);
        TextView noButton = (TextView) view.findViewById(R.id.btnCancel);
        TextView yesButton = (TextView) view.findViewById(R.id.btnOK);

        noButton.setText(R.string.Cancel);
        yesButton.setText(R.string.OK);
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The host activity is cast directly, so it must be an EditLockoutActivity for ids
                // 1 and 2 and an OptionsActivity for any other id. The id is forwarded too,
                // letting the receiver tell which setting changed.
                if (id == 1 || id == 2)
                    ((EditLockoutActivity) getActivity()).setAllowedCount(id, picker.getValue());
                else
                    ((OptionsActivity) getActivity()).onEmergencyAllowanceChanged(id, picker.getValue());

                dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // The bounds are set before setValue so the starting value is applied against the final 1
        // to 300 range rather than the picker's initial one.
        picker.setMinValue(1);
        picker.setMaxValue(300);
        picker.setValue(originalValue);

        // Ids other than 1, 2 and 3 leave whatever title text the layout defines.
        switch (id) {
            case 1:
                titleView.setText(R.string.MaxAllowedScreenOns);
                break;
            case 2:
                titleView.setText(R.string.MaxAllowedLockoutExtensions);
                break;
            case 3:
                titleView.setText(R.string.BreakReminderZeroMeansNever);
                break;
        }

        builder.setView(view);

        Dialog dialog = builder.create();
        //object created to make background transparent
        ColorDrawable colorDrawable = new ColorDrawable(0);
        // A transparent ColorDrawable(0) removes the default window frame so only the inflated
        // layout is visible.
        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        return dialog;
    }
}
