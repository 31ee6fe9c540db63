/*
 * Asks the user to rate the app, reusing the simple-dialog layout with its delete button and
 * checkbox hidden. Rate tries the market app first and, if no activity can handle that intent,
 * falls back to opening the web listing through Utils.openUrl. Later only dismisses. No arguments
 * are used, so the fragment can be created directly.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.utils.Utils;

public class RateDialog extends CustomAppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.RateDialog", "onCreateDialog()");
        super.onCreateDialog(savedInstanceState);

        final View view = View.inflate(getActivity(), R.layout.dialog_simple, null);
        final TextView txtTitle = (TextView) view.findViewById(R.id.txtViewTitle);
        TextView txtMessage = (TextView) view.findViewById(R.id.txtViewMessage);

        final TextView btnCancel = (TextView) view.findViewById(R.id.btnCancel);
        final TextView btnRate = (TextView) view.findViewById(R.id.btnOK);
        final TextView btnDelete = (TextView) view.findViewById(R.id.btnDelete);
        final CheckBox dontRepeatCheckBox = (CheckBox) view.findViewById(R.id.checkBoxDontRepeatAgain);

        dontRepeatCheckBox.setVisibility(View.GONE);

        btnDelete.setVisibility(View.GONE);

        txtTitle.setText(R.string.RateTitle);
        txtMessage.setText(R.string.RateMessage);
        btnCancel.setText(R.string.Later);
        btnRate.setText(R.string.Rate);

        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market scheme URI is handled by the store app. Pinning the package below
                    // means startActivity throws ActivityNotFoundException when that app is
                    // missing, instead of offering another handler.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralnora.lockmeout"));
                    // Make sure this opens in the Google Play market app and only there; not in the default browser
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The fallback opens the HTTPS listing for the same app id; the third argument
                    // is passed as null.
                    Utils.openUrl(getActivity(), "https://play.google.com/store/apps/details?id=com.ralnora.lockmeout", null);
                }

                // The dialog is dismissed on both paths, whether the store app or the web fallback
                // was used.
                dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        ColorDrawable colorDrawable = new ColorDrawable(0);
        // ColorDrawable(0) is fully transparent, so only the inflated layout is visible.
        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        return dialog;
    }
}
