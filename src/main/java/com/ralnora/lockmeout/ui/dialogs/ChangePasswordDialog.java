/*
 * Lets the user set or clear one of two passwords, chosen by the "id" argument: 1 selects the
 * entry password and any other value the unlock password. Because each host activity names its
 * methods differently, the host's exact class decides which setter or reset method receives the
 * result. Three paths run revertAfterCancel: confirming with both fields empty, pressing the
 * cancel button, and cancelling the dialog. That method withdraws the host's protection setting
 * only when no password of that kind is stored yet. Mode and preferences are set in
 * onCreateDialog, so they are ready before any button or cancel path reads them.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.ui.SettingsActivity;
import com.ralnora.lockmeout.ui.UsageStatisticsActivity;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

public class ChangePasswordDialog extends CustomAppCompatDialogFragment {
    /**
     * Holds the host activity's name from Utils.getActivityName, which is passed to createEditor.
     */
    private String preferencesName;
    /**
     * Opened on the application context; revertAfterCancel reads the keys "parola" and "parolaU"
     * from it.
     */
    private PreferencesProvider.MultiProcessSharedPreferences preferences;
    private EditText passwordField;
    private int mode; // 1 = entry password, 2 = unlock password

    /**
     * The id travels in the arguments bundle, so it survives recreation; onCreateDialog reads it
     * back into mode.
     */
    public static ChangePasswordDialog newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);

        ChangePasswordDialog dialog = new ChangePasswordDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Acts only when the stored password for the current mode is an empty string, which includes a
     * missing key. In that case it tells the host to clear or reset the matching protection
     * setting. Classes are compared exactly, so a host not listed here is left unchanged. For
     * example, with mode 2, an OptionsActivity host and no "parolaU" stored,
     * clearProhibitedChangesPassword is called. UsageStatisticsActivity is handled only in mode 2,
     * and a mode other than 1 or 2 does nothing here.
     */
    private void revertAfterCancel(Context context) {
        Class cls = context.getClass();

        if (mode == 1 && preferences.getString("parola", "").equals("")) {
            if (cls.equals(SettingsActivity.class)) ((SettingsActivity) context).resetPasswordProtect();
            else if (cls.equals(EditLockoutActivity.class)) ((EditLockoutActivity) context).clearPasswordProtect();
            else if (cls.equals(OptionsActivity.class)) ((OptionsActivity) context).clearEntryPassword();
        } else if (mode == 2 && preferences.getString("parolaU", "").equals("")) {
            if (cls.equals(SettingsActivity.class)) ((SettingsActivity) context).resetProhibitedChangesPassword();
            else if (cls.equals(EditLockoutActivity.class)) ((EditLockoutActivity) context).resetProhibitedChanges();
            else if (cls.equals(OptionsActivity.class)) ((OptionsActivity) context).clearProhibitedChangesPassword();
            else if (cls.equals(UsageStatisticsActivity.class)) ((UsageStatisticsActivity) context).clearProhibitedChangesPassword();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.ChangePasswordDialog", "onCreateDialog()");
        super.onCreateDialog(savedInstanceState);

        preferencesName = Utils.getActivityName(getActivity());
        mode = getArguments().getInt("id");

        View view = View.inflate(getActivity(), R.layout.dialog_change_password, null);
        // createEditor is called with the host's name right after construction, before anything
        // reads from the preferences.
        preferences = new PreferencesProvider.MultiProcessSharedPreferences(getActivity().getApplicationContext());
        preferences.createEditor(preferencesName);

        TextView title = view.findViewById(R.id.change_password_dialog_title);
        TextView buttonSet = view.findViewById(R.id.change_password_dialog_button_set);
        TextView buttonCancel = view.findViewById(R.id.change_password_dialog_button_cancel);
        passwordField = view.findViewById(R.id.change_password_dialog_password_field);
        final EditText confirmField = view.findViewById(R.id.change_password_dialog_confirm_field);
        TextView text = view.findViewById(R.id.change_password_dialog_text);

        // Both text watchers and the focus listener only log or do nothing; they do not validate
        // the input.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable arg0) {
                Utils.logDebug("LockMeOut.ChangePasswordDialog", "afterTextChanged");
            }
        });
        confirmField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable arg0) {
                Utils.logDebug("LockMeOut.ChangePasswordDialog", "afterTextChanged");
            }
        });
        confirmField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) { }
        });

        // Any mode other than 1 shows the unlock-password texts.
        if (mode == 1) {
            title.setText(R.string.entry_password_title);
            text.setText(R.string.dialog_password_text);
        } else {
            title.setText(R.string.unlock_password_title);
            text.setText(R.string.unlock_password_text);
        }

        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password1 = passwordField.getText().toString();
                String password2 = confirmField.getText().toString();

                // Confirming with both fields empty is handled like a cancel: the host is reverted
                // if nothing is stored, and the dialog closes.
                if (password1.equals("") && password2.equals("")) {
                    // egyik jelszómező sem tartalmaz karaktert, azaz kurva mind a kettőben üres :D
                    revertAfterCancel(getActivity());
                    dismiss();
                } else {
                    // van karakter az egyiküsn
                    if (password1.equals(password2)) {
                        // Exact class equality chooses the host method, as in revertAfterCancel; a
                        // host not listed receives nothing, but the dialog still closes.
                        Class cls = getActivity().getClass();

                        if (mode == 1) {
                            if (cls.equals(SettingsActivity.class)) ((SettingsActivity) getActivity()).setEntryPassword(password1);
                            else if (cls.equals(EditLockoutActivity.class)) ((EditLockoutActivity) getActivity()).setPassword(password1);
                            else if (cls.equals(OptionsActivity.class)) ((OptionsActivity) getActivity()).setEntryPassword(password1);
                        } else {
                            if (cls.equals(SettingsActivity.class)) ((SettingsActivity) getActivity()).setProhibitedChangesPassword(password1);
                            else if (cls.equals(EditLockoutActivity.class)) ((EditLockoutActivity) getActivity()).setUnlockPassword(password1);
                            else if (cls.equals(OptionsActivity.class)) ((OptionsActivity) getActivity()).setProhibitedChangesPassword(password1);
                            else if (cls.equals(UsageStatisticsActivity.class)) ((UsageStatisticsActivity) getActivity()).setProhibitedChangesPassword(password1);
                        }
                        // The dialog closes only when the two entries match.
                        dismiss();
                    } else {
                        // On a mismatch such as "abc" against "abd", a message is shown and only
                        // the confirmation field is emptied; the first entry stays and the dialog
                        // stays open.
                        Toast.makeText(getActivity(), R.string.passwords_mismatch, Toast.LENGTH_SHORT).show();
                        confirmField.setText("");
                    }
                }
            }
        });

        // dismiss() does not trigger onCancel, so the revert is called here explicitly.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                revertAfterCancel(getActivity());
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
     * Runs when the dialog is cancelled instead of dismissed, for example by the back key or by
     * touching outside it; it gets the same revert as the cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        Utils.logDebug("LockMeOut.ChangePasswordDialog", "onCancel");
        revertAfterCancel(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
