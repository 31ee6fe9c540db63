/*
 * Shows eight price cards whose labels come from the "listPriceTexts" argument. Entry 0 goes to
 * card_pe0, entry 1 to card_pe1, and so on up to entry 7. Tapping a card passes a fixed product id
 * string to the host's setPaidExitSku and closes the dialog. The ids are numbered from one:
 * card_pe0 sends "buy_paid_exit_1" and card_pe7 sends "buy_paid_exit_8". The cancel button only
 * closes the dialog, and the host must be an EditLockoutActivity.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChooseEarlyExitPriceDialog extends CustomAppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.ChooseEarlyExitPriceDialog", "onCreateDialog()");
        super.onCreateDialog(savedInstanceState);

        // The host is captured once in a final local so the anonymous click listeners can reach
        // it.
        final Context activity = getActivity();
        View view = View.inflate(getActivity(), R.layout.dialog_choose, null);
        // The list must hold at least eight entries, because get(7) throws
        // IndexOutOfBoundsException on a shorter list. Entries after the eighth are ignored.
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
        TextView price5 = view.findViewById(R.id.price_pe4);
        TextView price6 = view.findViewById(R.id.price_pe5);
        TextView price7 = view.findViewById(R.id.price_pe6);
        TextView price8 = view.findViewById(R.id.price_pe7);

        title.setText(getString(R.string.choose_price));

        // Each label shows the entry at its zero-based index: priceN gets entry N-1.
        price1.setText(listPriceTexts.get(0));
        price2.setText(listPriceTexts.get(1));
        price3.setText(listPriceTexts.get(2));
        price4.setText(listPriceTexts.get(3));
        price5.setText(listPriceTexts.get(4));
        price6.setText(listPriceTexts.get(5));
        price7.setText(listPriceTexts.get(6));
        price8.setText(listPriceTexts.get(7));

        // Cancel sends nothing to the host.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The first card is card_pe0 and sends the first product id.
        card1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditLockoutActivity) activity).setPaidExitSku("buy_paid_exit_1");
                dismiss();
            }
        });

        card2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditLockoutActivity) activity).setPaidExitSku("buy_paid_exit_2");
                dismiss();
            }
        });

        card3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditLockoutActivity) activity).setPaidExitSku("buy_paid_exit_3");
                dismiss();
            }
        });

        card4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditLockoutActivity) activity).setPaidExitSku("buy_paid_exit_4");
                dismiss();
            }
        });

        card5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditLockoutActivity) activity).setPaidExitSku("buy_paid_exit_5");
                dismiss();
            }
        });

        card6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditLockoutActivity) activity).setPaidExitSku("buy_paid_exit_6");
                dismiss();
            }
        });

        card7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditLockoutActivity) activity).setPaidExitSku("buy_paid_exit_7");
                dismiss();
            }
        });

        // The last card sends "buy_paid_exit_8", the highest of the eight ids.
        card8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditLockoutActivity) activity).setPaidExitSku("buy_paid_exit_8");
                dismiss();
            }
        });

        // The dialog is built the same way as the other dialogs here, with a transparent window
        // background.
        AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(getActivity());
        aboutDialogBuilder.setView(view);
        Dialog alertDialog = aboutDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return alertDialog;
    }

    /**
     * Takes an ArrayList because Bundle.putStringArrayList requires one.
     */
    public static ChooseEarlyExitPriceDialog newInstance(ArrayList<String> listPriceTexts) {
        ChooseEarlyExitPriceDialog dialog = new ChooseEarlyExitPriceDialog();

        Bundle args = new Bundle();
        args.putStringArrayList("listPriceTexts", listPriceTexts);
        dialog.setArguments(args);
        return dialog;
    }
}
