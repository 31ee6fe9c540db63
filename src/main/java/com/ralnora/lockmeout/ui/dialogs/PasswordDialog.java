/*
 * Prompts for a password and, when it matches a stored preference value, runs an action selected
 * by the id argument. Id 1 checks the value under "parola", sets Utils.isPurchasePending, shows a
 * hint and cannot be cancelled; its Exit button closes the whole task. Ids 2 to 7 check "parolaU",
 * set Utils.isLockoutsDisabled and, for most ids, call back into OptionsActivity. An optional
 * reset button starts a purchase through whichever of four host activity classes is showing the
 * dialog. A wrong password clears the field and shows a toast.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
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
import com.ralnora.lockmeout.ui.DialogHostActivity;
import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.ui.SettingsActivity;
import com.ralnora.lockmeout.ui.UsageStatisticsActivity;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

/**
 * Purpose of this dialog is to ask user for a password
 */
public class PasswordDialog extends CustomAppCompatDialogFragment {

    /**
     * Kept as a field so the OK listener reads the current text at click time; it is assigned in
     * onCreateDialog.
     */
    private EditText passwordInput;

    public static PasswordDialog newInstance(int id) {
        PasswordDialog frag = new PasswordDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegates unchanged; the content comes from onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.EnterPasswordDialog", "onCreateDialog()");
        super.onCreateDialog(savedInstanceState);
        final int id = getArguments().getInt("id");

        final View view = View.inflate(getActivity(), R.layout.dialog_password, null);

        // Preferences are read inside the click handlers rather than up front, so a stored
        // password changed while the dialog is open is still honoured.
        final PreferencesProvider.MultiProcessSharedPreferences prefs = new PreferencesProvider.MultiProcessSharedPreferences(getActivity().getApplicationContext());

        final TextView resetPasswordButton = (TextView) view.findViewById(R.id.btnDelete);
        final TextView okButton = (TextView) view.findViewById(R.id.btnOK);
        TextView cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        passwordInput = (EditText) view.findViewById(R.id.editPass);
        TextView hintInput = (TextView) view.findViewById(R.id.hintText);
        View showHintSectionView = view.findViewById(R.id.showHintSection);

        // Only the entry prompt (id 1) shows the hint row; the Hint string is formatted with the
        // Hint_none text.
        if (id == 1) {
            hintInput.setText(getString(R.string.Hint, getString(R.string.Hint_none)));
        } else {
            showHintSectionView.setVisibility(View.GONE);
        }

        // The watcher and focus listener below only log or do nothing; they do not affect
        // validation.
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                Utils.logDebug("LockMeOut.EnterPasswordDialog", "afterTextChanged");
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // The key defaults to true, so the reset button is shown unless the preference was
        // explicitly set to false.
        if (!prefs.getBoolean("allowPaidPasswordReset", true)) {
            resetPasswordButton.setVisibility(View.GONE);
        } else {
            resetPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Purchase product ids come from preferences, with built-in defaults when the
                    // keys are absent.
                    String skuEntryPassCode = prefs.getString("skuResetEntryPassword", "remove_entry_password_1");
                    String skuProhibitedPassCode = prefs.getString("skuResetProhibitedChangesPassword", "remove_any_change_password_1");

                    // Exact class equality is used, so a subclass of these activities, or any
                    // other host, matches no branch and the click does nothing.
                    Class callerClass = getActivity().getClass();
                    if (callerClass.equals(SettingsActivity.class)) {
                        // For id 1 the dialog stays open after starting the purchase; for other
                        // ids it is dismissed. The same pattern repeats for EditLockoutActivity
                        // and OptionsActivity.
                        if (id == 1) {
                            ((SettingsActivity) getActivity()).purchaseProduct(skuEntryPassCode);
                        } else {
                            ((SettingsActivity) getActivity()).purchaseProduct(skuProhibitedPassCode);
                            dismiss();
                        }
                    } else if (callerClass.equals(EditLockoutActivity.class)) {
                        if (id == 1) {
                            ((EditLockoutActivity) getActivity()).launchPurchaseFlow(skuEntryPassCode);
                        } else {
                            ((EditLockoutActivity) getActivity()).launchPurchaseFlow(skuProhibitedPassCode);
                            dismiss();
                        }
                    } else if (callerClass.equals(OptionsActivity.class)) {
                        if (id == 1) {
                            ((OptionsActivity) getActivity()).purchaseSku(skuEntryPassCode);
                        } else {
                            ((OptionsActivity) getActivity()).purchaseSku(skuProhibitedPassCode);
                            dismiss();
                        }
                    } else if (callerClass.equals(UsageStatisticsActivity.class)) {
                        ((UsageStatisticsActivity) getActivity()).purchaseItem(skuProhibitedPassCode);
                        dismiss();
                    }
                }
            });
        }

        TextView titleView = (TextView) view.findViewById(R.id.txtViewMessage);
        if (id == 1) {
            titleView.setText(R.string.EnterPass);
            cancelButton.setText(R.string.Exit);
        } else {
            titleView.setText(R.string.ConfirmUpdatePass);
            cancelButton.setText(R.string.Cancel);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the feature is disabled the click is ignored silently: no toast, and the
                // dialog stays open.
                if (Utils.isFeatureDisabled(getActivity())) {
                    return;
                }

                String passwordInputString = passwordInput.getText().toString();

                // The id decides both which stored key is compared and which action follows, so id
                // 1 can only be satisfied by the "parola" value.
                if (id == 1 && passwordInputString.equals(prefs.getString("parola", ""))) {
                    Utils.isPurchasePending = true;
                    dismiss();

                } else if (id == 2 && passwordInputString.equals(prefs.getString("parolaU", ""))) {
                    // The flag is set before calling into the activity, so the callee already sees
                    // it set.
                    Utils.isLockoutsDisabled = true;
                    ((OptionsActivity) getActivity()).clearUninstallPassword();
                    dismiss();
                } else if (id == 3 && passwordInputString.equals(prefs.getString("parolaU", ""))) {
                    Utils.isLockoutsDisabled = true;
                    ((OptionsActivity) getActivity()).clearProhibitedChangesPassword();
                    dismiss();
                } else if (id == 6 && passwordInputString.equals(prefs.getString("parolaU", ""))) {
                    // Id 6 only sets the flag and closes; it makes no activity callback.
                    Utils.isLockoutsDisabled = true;
                    dismiss();
                } else if (id == 4 && passwordInputString.equals(prefs.getString("parolaU", ""))) {
                    Utils.isLockoutsDisabled = true;
                    ((OptionsActivity) getActivity()).disableHideFromRecents();
                    dismiss();
                } else if (id == 5 && passwordInputString.equals(prefs.getString("parolaU", ""))) {
                    Utils.isLockoutsDisabled = true;
                    // Id 5 opens the set-password dialog with id 2 on the host, cast to
                    // DialogHostActivity, before this dialog is dismissed.
                    Utils.showSetPasswordDialog((DialogHostActivity) getActivity(), 2);
                    dismiss();
                }else if (id == 7 && passwordInputString.equals(prefs.getString("parolaU", ""))) {
                    Utils.isLockoutsDisabled = true;
                    ((OptionsActivity) getActivity()).disableLockScreenWhenBlocking();
                    dismiss();
                } else {
                    // Reached on a wrong password and also for any id outside 1 to 7. The field is
                    // cleared so the next attempt starts empty.
                    passwordInput.setText("");
                    Toast.makeText(getActivity(), R.string.PasswordInvalid, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id == 1) {
                    // For the entry prompt, Exit leaves the app task rather than just closing the
                    // dialog. A root activity removes its own task; otherwise a broadcast asks
                    // another part of the app to do it.
                    if (getActivity().isTaskRoot()) {
                        getActivity().finishAndRemoveTask();
                    } else {
                        // setPackage limits delivery of this broadcast to receivers in this app's
                        // own package.
                        getActivity().sendBroadcast(new Intent("com.ralnora.lockmeout.INTENT_FINISH_AND_REMOVE_TASK")
                                .setPackage(getActivity().getPackageName()));
                    }
                } else
                    dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        Dialog dialog = builder.create();

        // Disabling cancel for id 1 means the back key and outside touches do not dismiss it, so
        // only a correct password or Exit leaves the prompt.
        if (id == 1)
            setCancelable(false);

        //object created to make background transparent
        ColorDrawable colorDrawable = new ColorDrawable(0);
        // The transparent ColorDrawable(0) hides the default window frame behind the custom
        // layout.
        dialog.getWindow().setBackgroundDrawable(colorDrawable);

        return dialog;
    }
}
