/*
 * Reuses the eight-card choose layout for the reset-password price, filling the first four cards
 * from the "listPriceTexts" argument and hiding the other four. Tapping card N (N from 1 to 4)
 * sends level N to the host's onResetPasswordLevelChanged and closes the dialog. The host must be
 * an OptionsActivity, and cancel only closes the dialog.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChooseResetPasswordPriceDialog extends CustomAppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.ChooseResetPasswordPriceDialog", "onCreateDialog()");
        super.onCreateDialog(savedInstanceState);

        View view = View.inflate(getActivity(), R.layout.dialog_choose, null);
        // Only the first four entries are read, so the list needs at least four; a shorter list
        // throws on get.
        List<String> listPriceTexts = getArguments().getStringArrayList("listPriceTexts");

        TextView title = view.findViewById(R.id.choose_dialog_title);
        TextView buttonCancel = view.findViewById(R.id.choose_dialog_button_cancel);
        CardView card1 = view.findViewById(R.id.card_pe0);
        CardView card2 = view.findViewById(R.id.card_pe1);
        CardView card3 = view.findViewById(R.id.card_pe2);
        CardView card4 = view.findViewById(R.id.card_pe3);
        CardView card5 = view.findViewById(R.id.card_pe4);
        CardView card6 = view.findViewById(R.id.card_pe5);
        CardView card7 = view.findViewById(R.id.card_pe6);
        CardView card8 = view.findViewById(R.id.card_pe7);
        TextView price1 = view.findViewById(R.id.price_pe0);
        TextView price2 = view.findViewById(R.id.price_pe1);
        TextView price3 = view.findViewById(R.id.price_pe2);
        TextView price4 = view.findViewById(R.id.price_pe3);

        title.setText(getString(R.string.choose_price_to_reset_password));

        // GONE removes the unused cards from the layout entirely, so they take no space.
        card5.setVisibility(View.GONE);
        card6.setVisibility(View.GONE);
        card7.setVisibility(View.GONE);
        card8.setVisibility(View.GONE);

        price1.setText(listPriceTexts.get(0));
        price2.setText(listPriceTexts.get(1));
        price3.setText(listPriceTexts.get(2));
        price4.setText(listPriceTexts.get(3));

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The host is fetched with getActivity() when the card is clicked, not captured at
        // creation, and the level is one-based.
        card1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OptionsActivity) getActivity()).onResetPasswordLevelChanged(1);
                dismiss();
            }
        });

        card2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OptionsActivity) getActivity()).onResetPasswordLevelChanged(2);
                dismiss();
            }
        });

        card3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OptionsActivity) getActivity()).onResetPasswordLevelChanged(3);
                dismiss();
            }
        });

        // The fourth card sends level 4, the highest level this dialog offers.
        card4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OptionsActivity) getActivity()).onResetPasswordLevelChanged(4);
                dismiss();
            }
        });

        AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(getActivity());
        aboutDialogBuilder.setView(view);
        Dialog alertDialog = aboutDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return alertDialog;
    }

    /**
     * The labels travel in the arguments bundle, so they survive recreation of the fragment.
     */
    public static ChooseResetPasswordPriceDialog newInstance(ArrayList<String> listPriceTexts) {
        ChooseResetPasswordPriceDialog dialog = new ChooseResetPasswordPriceDialog();

        Bundle args = new Bundle();
        args.putStringArrayList("listPriceTexts", listPriceTexts);
        dialog.setArguments(args);
        return dialog;
    }
}
