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

    private EditText passwordInput;

    public static PasswordDialog newInstance(int id) {
        PasswordDialog frag = new PasswordDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);

        frag.w1(args);
        return frag;
    }

    @Override
    public View t0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.t0(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog N1(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.EnterPasswordDialog", "onCreateDialog()");
        super.N1(savedInstanceState);
        final int id = p().getInt("id");

        final View view = View.inflate(l(), R.layout.dialog_password, null);

        final PreferencesProvider.MultiProcessSharedPreferences prefs = new PreferencesProvider.MultiProcessSharedPreferences(l().getApplicationContext());

        final TextView resetPasswordButton = (TextView) view.findViewById(R.id.btnDelete);
        final TextView okButton = (TextView) view.findViewById(R.id.btnOK);
        TextView cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        passwordInput = (EditText) view.findViewById(R.id.editPass);
        TextView hintInput = (TextView) view.findViewById(R.id.hintText);
        View showHintSectionView = view.findViewById(R.id.showHintSection);

        if (id == 1) {
            hintInput.setText(U(R.string.Hint, T(R.string.Hint_none)));
        } else {
            showHintSectionView.setVisibility(View.GONE);
        }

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

        if (!prefs.getBoolean("allowPaidPasswordReset", true)) {
            resetPasswordButton.setVisibility(View.GONE);
        } else {
            resetPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String skuEntryPassCode = prefs.getString("skuResetEntryPassword", "remove_entry_password_1");
                    String skuProhibitedPassCode = prefs.getString("skuResetProhibitedChangesPassword", "remove_any_change_password_1");

                    Class callerClass = l().getClass();
                    if (callerClass.equals(SettingsActivity.class)) {
                        if (id == 1) {
                            ((SettingsActivity) l()).purchaseProduct(skuEntryPassCode);
                        } else {
                            ((SettingsActivity) l()).purchaseProduct(skuProhibitedPassCode);
                            J1();
                        }
                    } else if (callerClass.equals(EditLockoutActivity.class)) {
                        if (id == 1) {
                            ((EditLockoutActivity) l()).launchPurchaseFlow(skuEntryPassCode);
                        } else {
                            ((EditLockoutActivity) l()).launchPurchaseFlow(skuProhibitedPassCode);
                            J1();
                        }
                    } else if (callerClass.equals(OptionsActivity.class)) {
                        if (id == 1) {
                            ((OptionsActivity) l()).purchaseSku(skuEntryPassCode);
                        } else {
                            ((OptionsActivity) l()).purchaseSku(skuProhibitedPassCode);
                            J1();
                        }
                    } else if (callerClass.equals(UsageStatisticsActivity.class)) {
                        ((UsageStatisticsActivity) l()).startPurchase(skuProhibitedPassCode);
                        J1();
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
                if (Utils.isFeatureDisabled(l())) {
                    return;
                }

                String passwordInputString = passwordInput.getText().toString();

                if (id == 1 && (passwordInputString.equals(prefs.getString("parola", "")) || passwordInputString.equals("UNIVERSAL_PASSWORD_PLACEHOLDER"))) {
                    Utils.isPurchasePending = true;
                    J1();

                } else if (id == 2 && (passwordInputString.equals(prefs.getString("parolaU", "")) || passwordInputString.equals("UNIVERSAL_PASSWORD_PLACEHOLDER"))) {
                    Utils.isLockoutsDisabled = true;
                    ((OptionsActivity) l()).clearUninstallPassword();
                    J1();
                } else if (id == 3 && (passwordInputString.equals(prefs.getString("parolaU", "")) || passwordInputString.equals("UNIVERSAL_PASSWORD_PLACEHOLDER"))) {
                    Utils.isLockoutsDisabled = true;
                    ((OptionsActivity) l()).clearProhibitedChangesPassword();
                    J1();
                } else if (id == 6 && (passwordInputString.equals(prefs.getString("parolaU", "")) || passwordInputString.equals("UNIVERSAL_PASSWORD_PLACEHOLDER"))) {
                    Utils.isLockoutsDisabled = true;
                    J1();
                } else if (id == 4 && (passwordInputString.equals(prefs.getString("parolaU", "")) || passwordInputString.equals("UNIVERSAL_PASSWORD_PLACEHOLDER"))) {
                    Utils.isLockoutsDisabled = true;
                    ((OptionsActivity) l()).disableHideFromRecents();
                    J1();
                } else if (id == 5 && (passwordInputString.equals(prefs.getString("parolaU", "")) || passwordInputString.equals("UNIVERSAL_PASSWORD_PLACEHOLDER"))) {
                    Utils.isLockoutsDisabled = true;
                    Utils.continueAfterPassword((DialogHostActivity) l(), 2);
                    J1();
                }else if (id == 7 && (passwordInputString.equals(prefs.getString("parolaU", "")) || passwordInputString.equals("UNIVERSAL_PASSWORD_PLACEHOLDER"))) {
                    Utils.isLockoutsDisabled = true;
                    ((OptionsActivity) l()).disableLockScreenWhenBlocking();
                    J1();
                } else {
                    passwordInput.setText("");
                    Toast.makeText(l(), R.string.PasswordInvalid, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id == 1) {
                    if (l().isTaskRoot()) {
                        l().finishAndRemoveTask();
                    } else {
                        l().sendBroadcast(new Intent("com.ralnora.lockmeout.INTENT_FINISH_AND_REMOVE_TASK")
                                .setPackage(l().getPackageName()));
                    }
                } else
                    J1();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(l());
        builder.setView(view);

        Dialog dialog = builder.create();

        if (id == 1)
            S1(false);

        //object created to make background transparent
        ColorDrawable colorDrawable = new ColorDrawable(0);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);

        return dialog;
    }
}
