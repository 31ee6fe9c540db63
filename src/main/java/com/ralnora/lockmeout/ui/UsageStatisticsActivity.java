package com.ralnora.lockmeout.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.android.billingclient.api.ProductDetails;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import billing.BillingManager;

/**
 * The usage statistics (screen-on durations and unlock records) as the dialogs reach them: clearing
 * them, the prohibited-changes password, permissions and purchases.
 */
public class UsageStatisticsActivity extends DialogHostActivity {
    private static final String TAG = "LockMeOut.UsageStatisticsActivity";

    private PreferencesProvider.MultiProcessSharedPreferences prefs;
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor prefsEditor;
    private BillingManager billingManager;
    private final List<ProductDetails> productDetailsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferencesProvider.MultiProcessSharedPreferences(getApplicationContext());
        prefsEditor = prefs.createEditor(TAG);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.isPremiumUnlocked = true;
        billingManager = Utils.startBilling(this, productDetailsList, prefs, prefsEditor);
    }

    @Override
    protected void onStop() {
        Utils.isPremiumUnlocked = false;
        Utils.endVisitIfLastScreen(this);
        billingManager.destroy();
        super.onStop();
    }

    public void clearStatistics() {
        prefsEditor.remove("screenOnDurations").remove("listUnlockRecords").commit2();
    }

    public void setProhibitedChangesPassword(String password) {
        prefsEditor.putString("parolaU", password).putBoolean("allowProhibitedChangesWithPassword", true).commit2();
    }

    public void clearProhibitedChangesPassword() {
        prefsEditor.putBoolean("allowProhibitedChangesWithPassword", false).putString("parolaU", "").commit2();
    }

    public void purchaseItem(String productId) {
        Utils.startPurchaseFlow(billingManager, productDetailsList, productId);
    }

    /**
     * Opens the accessibility settings, where the app's service is switched on.
     */
    public void startPermissionRequest() {
        Utils.openAccessibilitySettings(this, 3);
    }

    public void requestOverlayPermission() {
        Utils.startActivityForResultSafely(this, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.logDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
