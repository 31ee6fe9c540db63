package com.ralnora.lockmeout.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.utils.LongPressLinkMovementMethod;
import com.ralnora.lockmeout.utils.Utils;

public class AboutDialog extends CustomAppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.AboutDialog", "onCreateDialog()");
        // The dialog returned by the superclass is discarded; the call is made so the base class
        // can restore its saved dialog tag.
        super.onCreateDialog(savedInstanceState);

        View view = View.inflate(getActivity(), R.layout.dialog_about, null);
        TextView tv = view.findViewById(R.id.about);
        tv.setText(getString(R.string.about, getString(R.string.copyright)));

        // One instance is fetched and set on all five link views.
        LongPressLinkMovementMethod aboutLinkMovementMethod = LongPressLinkMovementMethod.getInstance();
        ((TextView) view.findViewById(R.id.acknowledgements)).setMovementMethod(aboutLinkMovementMethod);
        ((TextView) view.findViewById(R.id.licence)).setMovementMethod(aboutLinkMovementMethod);
        ((TextView) view.findViewById(R.id.copyright_privacy)).setMovementMethod(aboutLinkMovementMethod);
        ((TextView) view.findViewById(R.id.play_store)).setMovementMethod(aboutLinkMovementMethod);
        ((TextView) view.findViewById(R.id.source_code)).setMovementMethod(aboutLinkMovementMethod);

        AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(getActivity());
        aboutDialogBuilder.setView(view);
        Dialog aboutDialog = aboutDialogBuilder.create();
        // Clearing the window background leaves only the layout's own background and shape
        // visible.
        aboutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return aboutDialog;
    }
}
