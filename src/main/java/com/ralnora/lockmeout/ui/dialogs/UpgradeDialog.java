/*
 * Shows an upgrade offer dialog whose price and free-trial texts arrive as two string lists in the
 * fragment arguments. newInstance stores the lists, and onCreateDialog reads them back to build
 * one of two layouts: a billing-unavailable notice with a single close button when the price list
 * is empty, or three plan rows whose buttons call the host activity's purchase method. The host's
 * method is chosen by comparing its runtime class. The plain unlock button and cancelling the
 * dialog both go through showCannotAffordMessage, which checks a stored flag before showing a
 * message dialog.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.ui.RepeatingLockoutsActivity;
import com.ralnora.lockmeout.ui.SettingsActivity;
import com.ralnora.lockmeout.ui.UsageStatisticsActivity;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so all of its state comes from the argument Bundle and from the host activity
 * returned by getActivity().
 */
public class UpgradeDialog extends CustomAppCompatDialogFragment {
    /**
     * Left empty because the fragment framework re-creates this class reflectively, for example
     * after rotation, and the lists must come back through the arguments rather than through
     * constructor parameters.
     */
    public UpgradeDialog() {
        // Required empty public constructor
    }

    /**
     * The list order matters. Price texts are read as index 0 for one month, 1 for one year and 2
     * for permanent, and free-trial texts are read as index 0 and 1. An empty price list means
     * billing is unavailable.
     */
    public static UpgradeDialog newInstance(ArrayList<String> listPriceTexts, ArrayList<String> listFreeTrialTexts) {
        UpgradeDialog fragment = new UpgradeDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("listPriceTexts", listPriceTexts);
        args.putStringArrayList("listFreeTrialTexts", listFreeTrialTexts);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads "cannotAffordDialogShown" (default false) and shows message dialog 16 only while that
     * flag is false and the host is one of the four classes checked below. Any other host,
     * including RepeatingLockoutsActivity, gets nothing.
     */
    private void showCannotAffordMessage() {
        PreferencesProvider.MultiProcessSharedPreferences sharedPrefs = new PreferencesProvider.MultiProcessSharedPreferences(getActivity().getApplicationContext());
        boolean cannotAffordDialogShown = sharedPrefs.getBoolean("cannotAffordDialogShown", false);
        if (!cannotAffordDialogShown) {
            // The equals check on Class matches the exact class only, so a subclass of a listed
            // activity falls through every branch.
            Class callingActivity = getActivity().getClass();
            if (callingActivity.equals(SettingsActivity.class)) {
                Utils.showMessageDialog((SettingsActivity) getActivity(), 16);
            } else if (callingActivity.equals(EditLockoutActivity.class)) {
                Utils.showMessageDialog((EditLockoutActivity) getActivity(), 16);
            } else if (callingActivity.equals(OptionsActivity.class)) {
                Utils.showMessageDialog((OptionsActivity) getActivity(), 16);
            } else if (callingActivity.equals(UsageStatisticsActivity.class)) {
                Utils.showMessageDialog((UsageStatisticsActivity) getActivity(), 16);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.UpgradeDialog", "onCreateDialog()");
        // The dialog returned by the superclass is discarded; the dialog actually shown is built
        // below.
        super.onCreateDialog(savedInstanceState);

        View upgradeInflater = View.inflate(getActivity(), R.layout.dialog_upgrade, null);
        TextView btnUnlockLockMeOut = upgradeInflater.findViewById(R.id.btnUnlockLockMeOut);
        // getArguments() is used without a null check, so the dialog must be created through
        // newInstance with non-null lists.
        final List<String> listPriceTexts = getArguments().getStringArrayList("listPriceTexts");
        final List<String> listFreeTrialTexts = getArguments().getStringArrayList("listFreeTrialTexts");

        // In the billing-unavailable layout, the title is replaced, the message and all three plan
        // buttons are hidden, and the main button is reused to close the dialog without any
        // purchase path.
        if (listPriceTexts.isEmpty()) {
            TextView tvUpgradeTitleTitle = upgradeInflater.findViewById(R.id.tvUpgradeTitle);
            TextView tvUpgradeMessage = upgradeInflater.findViewById(R.id.tvUpgradeMessage);
            tvUpgradeTitleTitle.setText(getString(R.string.billing_not_available));
            tvUpgradeMessage.setVisibility(View.GONE);
            upgradeInflater.findViewById(R.id.btnUnlockOneMonth).setVisibility(View.GONE);
            upgradeInflater.findViewById(R.id.btnUnlockOneYear).setVisibility(View.GONE);
            upgradeInflater.findViewById(R.id.btnUnlockPermanently).setVisibility(View.GONE);
            btnUnlockLockMeOut.setText(R.string.dialog_close);
            btnUnlockLockMeOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            // This branch needs at least three price texts and two free-trial texts, otherwise
            // get() throws. An empty trial text hides its label, so trial texts of "" and "7 days"
            // hide the monthly label and show the yearly one.
            TextView tvPriceOneMonth = upgradeInflater.findViewById(R.id.tvPriceOneMonth);
            tvPriceOneMonth.setText(listPriceTexts.get(0));
            String freeTrialTextOneMonth = listFreeTrialTexts.get(0);
            if (freeTrialTextOneMonth.isEmpty()) {
                upgradeInflater.findViewById(R.id.tvFreeTrialOneMonth).setVisibility(View.GONE);
            } else {
                ((TextView)upgradeInflater.findViewById(R.id.tvFreeTrialOneMonth)).setText(freeTrialTextOneMonth);
            }

            TextView tvPriceOneYear = upgradeInflater.findViewById(R.id.tvPriceOneYear);
            tvPriceOneYear.setText(listPriceTexts.get(1));
            String freeTrialTextOneYear = listFreeTrialTexts.get(1);
            if (freeTrialTextOneYear.isEmpty()) {
                upgradeInflater.findViewById(R.id.tvFreeTrialOneYear).setVisibility(View.GONE);
            } else {
                ((TextView)upgradeInflater.findViewById(R.id.tvFreeTrialOneYear)).setText(freeTrialTextOneYear);
            }

            // The permanent plan has no free-trial row, so only the price is set.
            TextView tvPermanent = upgradeInflater.findViewById(R.id.tvPricePermanent);
            tvPermanent.setText(listPriceTexts.get(2));

            // Here the main button starts no purchase. It runs the can't-afford check and then
            // closes the dialog.
            btnUnlockLockMeOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCannotAffordMessage();
                    dismiss();
                }
            });

            upgradeInflater.findViewById(R.id.btnUnlockOneMonth).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each host activity names its purchase method differently. The last branch
                    // casts any other host to UsageStatisticsActivity, so opening this dialog from
                    // another activity throws ClassCastException on any plan button.
                    Class callingActivity = getActivity().getClass();
                    if (callingActivity.equals(SettingsActivity.class)) {
                        ((SettingsActivity) getActivity()).purchaseProduct("subscription_1_month_20210116");
                    } else if (callingActivity.equals(EditLockoutActivity.class)) {
                        ((EditLockoutActivity) getActivity()).launchPurchaseFlow("subscription_1_month_20210116");
                    } else if (callingActivity.equals(OptionsActivity.class)) {
                        ((OptionsActivity) getActivity()).purchaseSku("subscription_1_month_20210116");
                    } else if (callingActivity.equals(RepeatingLockoutsActivity.class)) {
                        ((RepeatingLockoutsActivity) getActivity()).purchase("subscription_1_month_20210116");
                    } else {
                        ((UsageStatisticsActivity) getActivity()).purchaseItem("subscription_1_month_20210116");
                    }
                    // The purchase call only starts the flow in the host activity, so the dialog
                    // closes right away rather than waiting for a result.
                    dismiss();
                }
            });

            // Uses the same host dispatch as the monthly button, with the yearly product id.
            upgradeInflater.findViewById(R.id.btnUnlockOneYear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Class callingActivity = getActivity().getClass();
                    if (callingActivity.equals(SettingsActivity.class)) {
                        ((SettingsActivity) getActivity()).purchaseProduct("subscription_1_year_20210612");
                    } else if (callingActivity.equals(EditLockoutActivity.class)) {
                        ((EditLockoutActivity) getActivity()).launchPurchaseFlow("subscription_1_year_20210612");
                    } else if (callingActivity.equals(OptionsActivity.class)) {
                        ((OptionsActivity) getActivity()).purchaseSku("subscription_1_year_20210612");
                    } else if (callingActivity.equals(RepeatingLockoutsActivity.class)) {
                        ((RepeatingLockoutsActivity) getActivity()).purchase("subscription_1_year_20210612");
                    } else {
                        ((UsageStatisticsActivity) getActivity()).purchaseItem("subscription_1_year_20210612");
                    }
                    dismiss();
                }
            });

            // Uses the same dispatch again with the permanent product id. Only the price texts
            // passed in tell these three plans apart on screen.
            upgradeInflater.findViewById(R.id.btnUnlockPermanently).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Class callingActivity = getActivity().getClass();
                    if (callingActivity.equals(SettingsActivity.class)) {
                        ((SettingsActivity) getActivity()).purchaseProduct("buy_unlock");
                    } else if (callingActivity.equals(EditLockoutActivity.class)) {
                        ((EditLockoutActivity) getActivity()).launchPurchaseFlow("buy_unlock");
                    } else if (callingActivity.equals(OptionsActivity.class)) {
                        ((OptionsActivity) getActivity()).purchaseSku("buy_unlock");
                    } else if (callingActivity.equals(RepeatingLockoutsActivity.class)) {
                        ((RepeatingLockoutsActivity) getActivity()).purchase("buy_unlock");
                    } else {
                        ((UsageStatisticsActivity) getActivity()).purchaseItem("buy_unlock");
                    }
                    dismiss();
                }
            });
        }

        // The inflated view is the whole content. The builder adds no buttons of its own, so every
        // action comes from the listeners set above.
        AlertDialog.Builder upgradeAlertBuilder = new AlertDialog.Builder(getActivity());
        upgradeAlertBuilder.setView(upgradeInflater);
        final AlertDialog upgradeAlertDialog = upgradeAlertBuilder.create();
        // The transparent window background lets the layout's own background and shape show
        // instead of the default dialog frame.
        upgradeAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return upgradeAlertDialog;
    }

    /**
     * Cancel fires on back press or an outside tap, not on dismiss(). Closing through a plan
     * button therefore skips this path, while the main button calls showCannotAffordMessage
     * itself.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        Utils.logDebug("LockMeOut.UpgradeDialog", "onCancel");
        showCannotAffordMessage();
    }
}
