/*
 * Runs a paid early exit from one lockout: it takes the lockout UUID to end from the launching
 * intent or saved state, sets up billing on each start, finds the in-app product named by the
 * intent's lockoutPaidExitSku extra and launches its purchase flow. When a paid-exit purchase
 * comes back it is consumed, the lockout is ended early (with its usage rule too, if the lockout
 * is usage-based and was not active), the result is written to the shared multi-process
 * preferences, and the activity normally finishes once consumption completes. Lockouts, usage
 * rules and lists are loaded from those preferences in onCreate, then kept current by a content
 * observer and a broadcast receiver. The receiver also applies time, timezone and pending-list
 * updates and reports them to the monitor service. A static flag lets a newly created instance ask
 * an older living one to finish.
 */
package com.ralnora.lockmeout.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import billing.ProductIds;
import billing.BillingManager;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.LockoutLocationList;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.models.WebsiteList;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The monitor-service helpers used below (bindMonitorService3, unbindMonitorService3,
 * sendMessageToMonitorService) come from MonitorServiceActivity.
 */
public class PaidExitActivity extends MonitorServiceActivity {
    /**
     * Shared by all instances. onCreate sets it, and onDestroy clears it unless this instance was
     * closed by a newer one. A newer onCreate therefore sees true while an older instance still
     * lives and broadcasts it a finish request.
     */
    private static boolean paidExitActivityAlive;
    private PreferencesProvider.MultiProcessSharedPreferences prefs;
    /**
     * Opened with TAG as its name. The preference observer in onCreate ignores change URIs whose
     * first path segment equals TAG.
     */
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor prefsEditor;
    private PowerManager powerManager;
    private ContentObserver prefsObserver;
    private BroadcastReceiver intentReceiver;

    /**
     * consumingOverlay is shown while a paid-exit purchase is being consumed. It is hidden when
     * consumption finishes or when a new purchase flow starts.
     */
    private View rootLayout, consumingOverlay;
    /**
     * These lists are filled from JSON preferences in onCreate, and each falls back to an empty
     * list when parsing yields null.
     */
    private List<Lockout> lockoutPeriods;
    private List<UsageRule> usageRules;
    private List<AppList> appLists;
    private List<WebsiteList> websiteLists;
    private List<LockoutLocationList> locationLists;
    /**
     * UUID of the lockout this instance was asked to end, taken from saved state or the intent
     * extra. It is cleared on finish, or when no matching product is found.
     */
    private String lockoutUUIDToEndRequested;
    /**
     * Set from the "lockoutUUIDToEnd" preference when a paid-exit purchase arrives before this
     * instance has started a flow of its own, meaning the purchase belongs to an earlier,
     * interrupted flow.
     */
    private String lockoutUUIDToEndInterrupted;

    /**
     * Receives BillingManager callbacks and posts each one's work to the UI thread, so all of them
     * share fields with the lifecycle methods on one thread. Product details and purchases are
     * queried together, and whichever response arrives second launches the purchase. For example,
     * if details come first, onProductDetailsResponse sees productDetailsReady false and waits;
     * onPurchasesUpdated then sees a non-empty productDetails and starts the purchase.
     */
    private class BillingUpdatesHandler implements BillingManager.BillingUpdatesListener {

        /**
         * Runs after consumeAsync. If a leftover interrupted UUID differs from the requested one,
         * only the leftover marker is cleared and the activity stays open for the requested
         * purchase. Otherwise it finishes without removing the task. For example, interrupted A
         * with requested B keeps the activity open, while interrupted A with requested A finishes
         * it.
         */
        @Override
        public void onConsumeFinished(final String purchaseToken, final int responseCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.logDebug(TAG, "onConsumeFinished()");

                    if (lockoutUUIDToEndInterrupted != null
                            && !lockoutUUIDToEndInterrupted.equals(lockoutUUIDToEndRequested))
                        lockoutUUIDToEndInterrupted = null;
                    else
                        clearLockoutUUIDsAndFinish(false);

                    // Already on the UI thread here, so runOnUiThread runs this block at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            consumingOverlay.setVisibility(View.GONE);
                        }
                    });
                    // Clearing this lets finishIfLockoutNoLongerCurrent and the unbind branch of
                    // the receiver act again.
                    consumingPurchase = false;
                }
            });
        }

        /**
         * Once the client is ready, requests details for every id that ProductIds returns for the
         * inapp type, and also requests existing purchases.
         */
        @Override
        public void onBillingClientSetupFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.logDebug(TAG, "onBillingClientSetupFinished()");

                    List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
                    QueryProductDetailsParams.Product.Builder queryProductDetailsParamsBuilder =
                            QueryProductDetailsParams.Product.newBuilder();
                    // The one builder is given a new id and type before each build(), producing
                    // one query entry per product id.
                    for (String purchaseType : ProductIds.getProductIds("inapp")) {
                        queryProductDetailsParamsBuilder.setProductId(purchaseType);
                        queryProductDetailsParamsBuilder.setProductType("inapp");
                        skuList.add(queryProductDetailsParamsBuilder.build());
                    }
                    billingManager.queryProductDetails(skuList, null);
                    billingManager.queryPurchases();
                }
            });
        }

        /**
         * Collects the returned details. It starts the purchase only if onPurchasesUpdated has
         * already run (productDetailsReady) and no flow has been started yet.
         */
        @Override
        public void onProductDetailsResponse(final List<ProductDetails> productDetails) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.logDebug(TAG, "onProductDetailsResponse()");

                    PaidExitActivity.this.productDetails.addAll(productDetails);

                    // A leftover purchase for this same lockout is already being consumed and will
                    // end it, so a second purchase would charge twice for one exit.
                    if (lockoutUUIDToEndInterrupted != null &&
                            lockoutUUIDToEndInterrupted.equals(lockoutUUIDToEndRequested)) {
                        Utils.logDebug(TAG, "Requested UUID same as interrupted one " +
                                "that should now be getting consumed and will finish there");
                    } else if (productDetailsReady && !purchaseStarted) {
                        startPurchaseForRequestedLockoutToEnd();
                    }
                }
            });
        }

        /**
         * For each purchase whose first product is a paid-exit id, shows the overlay, consumes the
         * purchase and ends a lockout. That is the requested lockout if this instance started the
         * flow; otherwise it is the UUID saved in preferences before an earlier flow launched.
         */
        @Override
        public void onPurchasesUpdated(final List<Purchase> purchases) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.logDebug(TAG, "onPurchasesUpdated()");

                    for (Purchase purchase : purchases) {
                        // Only the first product id is checked; the purchase flows launched here
                        // each carry a single product.
                        String purchaseType = (String) purchase.getProducts().get(0);

                        if (Arrays.asList(ProductIds.PAID_EXIT_PRODUCT_IDS).contains(purchaseType)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    consumingOverlay.setVisibility(View.VISIBLE);
                                }
                            });

                            Utils.logDebug(TAG, "Found consumable: " + purchaseType + ", consuming");

                            billingManager.consumeAsync(purchase.getPurchaseToken());
                            // Set right after consumeAsync, so the unbind branch and
                            // finishIfLockoutNoLongerCurrent hold off until onConsumeFinished
                            // resets it.
                            consumingPurchase = true;

                            // No purchase started here: end the lockout saved before the earlier flow was interrupted
                            if (!purchaseStarted) {
                                // Written by startPurchaseForRequestedLockoutToEnd just before it
                                // launched a purchase flow.
                                lockoutUUIDToEndInterrupted = prefs.getString("lockoutUUIDToEnd", "");
                                Utils.logDebug(TAG, "lockoutUUIDToEndInterrupted: " + lockoutUUIDToEndInterrupted);

                                if (lockoutUUIDToEndInterrupted != null)
                                    endLockoutOrUsageRuleEarly(lockoutUUIDToEndInterrupted);
                            } else {
                                endLockoutOrUsageRuleEarly(lockoutUUIDToEndRequested);
                            }
                        }
                    }

                    // Example: the activity is asked to end A, and a pending purchase from an
                    // interrupted flow for A arrives. The interrupted UUID becomes A and A is
                    // ended above. No new purchase starts here; onConsumeFinished then finishes
                    // the activity.
                    if (lockoutUUIDToEndInterrupted != null
                            && lockoutUUIDToEndInterrupted.equals(lockoutUUIDToEndRequested)) {
                        Utils.logDebug(TAG, "Requested UUID same as interrupted one " +
                                "that should now be getting consumed and will finish there");
                    } else if (!productDetails.isEmpty() && !purchaseStarted) {
                        startPurchaseForRequestedLockoutToEnd();
                    }

                    // Marks that purchases have been seen, so a later onProductDetailsResponse may
                    // launch the purchase.
                    productDetailsReady = true;
                }
            });
        }

        /**
         * Errors within 400 ms of billingFlowStartTime are ignored; later errors finish the
         * activity. For example, with a start of 10000 ms, an error at 10300 (difference 300) is
         * ignored, but one at 10500 (difference 500) finishes.
         */
        @Override
        public void onBillingError(final int responseCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.logError(TAG, "onBillingError() responseCode: " + responseCode);

                    if (SystemClock.elapsedRealtime() - billingFlowStartTime > 400)
                        clearLockoutUUIDsAndFinish(false);
                    else
                        Utils.logDebug(TAG, "Likely receiving onBillingError because another purchase flow was closed, ignoring");
                }
            });
        }
    }

    /**
     * Also used as the editor name, as the sender name the observer skips, and as the tag for
     * bindMonitorService3.
     */
    private static final String TAG = "LockMeOut.PaidExitActivity";
    private BillingManager billingManager;
    /**
     * Appended to by onProductDetailsResponse and cleared by initBilling on every start, so no
     * stale details survive a restart.
     */
    private List<ProductDetails> productDetails;
    /**
     * exitedByBackPress marks a back-press task removal. purchaseStarted marks a flow launched by
     * this instance and survives recreation through saved state. finishedByOtherPea marks a close
     * requested by a newer instance.
     */
    private boolean monitorUsage, dailyLocking, usageBasedLockoutsEnabled, hideFromRecents, exitedByBackPress,
            preventChangesDuringUsageEnforcement, preventChangesScheduled, preventChangesDuringTime,
            allowProhibitedChangesWithPassword, consumingPurchase, purchaseStarted, finishedByOtherPea,
            productDetailsReady;
    private int preventChangesScheduledMinutesPrior, preventChangesDuringTimeStartHour,
            preventChangesDuringTimeStartMinute, preventChangesDuringTimeEndHour,
            preventChangesDuringTimeEndMinute;
    /**
     * Holds elapsedRealtime only when onCreate found another instance alive. Otherwise it stays 0,
     * so onBillingError's difference is the whole time since boot.
     */
    private long billingFlowStartTime;

    /**
     * Called from every onStart. It resets readiness and collected details so that both responses
     * must arrive again before a purchase launches. The new BillingManager reports to a fresh
     * BillingUpdatesHandler.
     */
    private void initBilling() {
        productDetailsReady = false;
        if (productDetails == null)
            productDetails = new ArrayList<>();
        else
            productDetails.clear();

        billingManager = new BillingManager(this, new BillingUpdatesHandler());
    }

    /**
     * Message 4 goes to the monitor service only when the activity was started from the overlay,
     * is at least STARTED, and was not closed by another instance. The UUIDs and purchaseStarted
     * are then cleared. The isFinishing check keeps several callers from finishing twice.
     * removeTask chooses between task removal and a plain finish.
     */
    private void clearLockoutUUIDsAndFinish(boolean removeTask) {
        Utils.logDebug(TAG, "clearLockoutUUIDsToEndAndFinish()");

        if (!finishedByOtherPea) {
            if (getIntent().getBooleanExtra("startedFromOverlay", false)
                    && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                sendMessageToMonitorService(4, null);
        }

        lockoutUUIDToEndInterrupted = lockoutUUIDToEndRequested = null;
        purchaseStarted = false;
        if (!isFinishing()) {
            if (removeTask)
                finishAndRemoveActivity();
            else
                finish();
        }
    }

    /**
     * Ends the lockout early, saves it and, for a usage-based lockout that was not active, ends
     * its usage rule too. It returns without changes if Utils.isBlocked is true, the UUID is null,
     * or no lockout matches. UUID.fromString throws IllegalArgumentException for a string that is
     * not a UUID.
     */
    private void endLockoutOrUsageRuleEarly(String lockoutUUIDToEnd) {
        Utils.logDebug(TAG, "endLockoutAndOrUsageRuleEarlyOrSkipNextOccurrence(" + lockoutUUIDToEnd
                + ")");

        if (Utils.isBlocked(this))
            return;

        if (lockoutUUIDToEnd == null) {
            Utils.logWarning(TAG, "null lockoutUUIDToEnd, returning!");
            return;
        }

        // A Lockout built from only the UUID serves as the key for indexOf.
        int lockoutIndex = lockoutPeriods.indexOf(new Lockout(UUID.fromString(lockoutUUIDToEnd)));
        if (lockoutIndex == -1) {
            Utils.logError(TAG, "Could not find lockout to end, this shouldn't happen!");
            return;
        }
        Lockout lockout = lockoutPeriods.get(lockoutIndex);
        // Read before endLockoutEarly, because ending the lockout changes this state.
        boolean isLockoutActive = Utils.isLockoutActive(lockout, dailyLocking);
        if (Utils.endLockoutEarly(lockout, true)) {
            Utils.logDebug(TAG, "Ended lockout [" + lockout.getNameLockout() + "] early");
            putStringPref("lockoutPeriods", new Gson().toJsonTree(lockoutPeriods).toString(), true);
        }

        boolean isUsageEnforcement = lockout.getType() == Lockout.TYPE_USAGE_BASED;
        if (!isLockoutActive && isUsageEnforcement) {
            // Reloaded from preferences so that the latest stored rules are edited and written
            // back.
            usageRules = new Gson().fromJson(prefs.getString("listUsageRules",""), new TypeToken<List<UsageRule>>() {}.getType());
            if (usageRules == null)
                usageRules = new ArrayList<>();
            UsageRule usageRule = usageRules.get(usageRules.indexOf(new UsageRule(lockout.getUsageRuleUUID())));

            if (Utils.endUsageRuleEarly(usageRule, true)) {
                Utils.logDebug(TAG, "Ended usage enforcement \"" + lockout.getNameLockout() + "\" early");
                putStringPref("listUsageRules",new Gson().toJsonTree(usageRules).toString(), true);
            }
        }

        // With no monitor service running, the next lockout alarm is scheduled from here instead.
        if (!Utils.isServiceRunning(this, MonitorService.class))
            Utils.scheduleLockoutAlarm(this, lockoutPeriods, dailyLocking);
    }

    /**
     * Called after lockoutPeriods is reloaded or its times are updated. If the requested lockout
     * is no longer active, for example because it ended elsewhere, the activity finishes and
     * removes its task. It does nothing while a consume is running, leaving that case to
     * onConsumeFinished.
     */
    private void finishIfLockoutNoLongerCurrent() {
        Utils.logDebug(TAG, "finishIfLockoutToEndNoLongerCurrent()");
        if (!consumingPurchase && lockoutUUIDToEndRequested != null) {
            int lockoutIndex = lockoutPeriods.indexOf(new Lockout(UUID.fromString(lockoutUUIDToEndRequested)));
            if (lockoutIndex == -1) {
                Utils.logError(TAG, "Could not find lockout we were trying to end, this shouldn't happen!");
                return;
            }
            Lockout lockout = lockoutPeriods.get(lockoutIndex);

            if (!Utils.isLockoutActive(lockout, dailyLocking)) {
                Utils.logDebug(TAG, "Lockout we were trying to end is no longer current, finishing!");
                clearLockoutUUIDsAndFinish(true);
            }
        }
    }

    /**
     * A task root removes its own task. Otherwise a broadcast limited to this app's package asks
     * for the task to be finished and removed.
     */
    private void finishAndRemoveActivity() {
        if (isTaskRoot())
            finishAndRemoveTask();
        else
            sendBroadcast(new Intent("com.ralnora.lockmeout.INTENT_FINISH_AND_REMOVE_TASK").setPackage(getPackageName()));
    }

    /**
     * Pads the root view by the system-bar and display-cutout insets, and returns the insets
     * unconsumed.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        Insets systemBars = windowInsetsCompat.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        rootLayout.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return windowInsetsCompat;
    }

    /**
     * With isCommit false the value stays staged in the shared editor until a later apply(), which
     * lets callers batch several writes into one apply.
     */
    private void putBooleanPref(String key, boolean value, boolean isCommit) {
        prefsEditor.putBoolean(key, value);
        if (isCommit)
            prefsEditor.apply();
    }
    private void putStringPref(String key, String value, boolean isCommit) {
        prefsEditor.putString(key, value);
        if (isCommit)
            prefsEditor.apply();
    }

    /**
     * Gson returns null for an empty string, so a missing preference becomes an empty list.
     */
    private void loadLockoutPeriods() {
        lockoutPeriods =new Gson().fromJson(prefs.getString("lockoutPeriods",""), new TypeToken<List<Lockout>>() { }.getType());
        if (lockoutPeriods == null)
            lockoutPeriods = new ArrayList<>();
    }

    private void loadUsageRules() {
        usageRules = new Gson().fromJson(prefs.getString("listUsageRules",""), new TypeToken<List<UsageRule>>() { }.getType());
        if (usageRules == null)
            usageRules = new ArrayList<>();
    }

    /**
     * Launches the purchase only while the billing client response code is 0 (the Play Billing OK
     * code). The product is chosen by matching the intent's lockoutPaidExitSku extra against the
     * loaded product ids. If nothing matches, the requested UUID is cleared and no flow starts.
     */
    private void startPurchaseForRequestedLockoutToEnd() {
        Utils.logDebug(TAG, "startPurchaseForRequestedLockoutToEnd()");

        if (billingManager != null && billingManager.getBillingClientResponseCode() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    consumingOverlay.setVisibility(View.GONE);
                }
            });

            Utils.logDebug(TAG, "Starting purchase for lockoutUUIDToEndRequested");

            String skuToUse = getIntent().getStringExtra("lockoutPaidExitSku");
            ProductDetails productDetailsToUse = null;

            for (ProductDetails productDetailToUse : productDetails) {
                if (productDetailToUse.getProductId().equals(skuToUse)) {
                    productDetailsToUse = productDetailToUse;
                    break;
                }
            }

            if (productDetailsToUse != null) {
                // Saved before launch so that a later instance can find which lockout a purchase
                // from an interrupted flow was for.
                putStringPref("lockoutUUIDToEnd", lockoutUUIDToEndRequested, true);

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetailsToUse)
                                .build());
                billingManager.initiatePurchaseFlow(productDetailsParamsList);
                // Stops the other billing callback from launching a second flow, and makes
                // onPurchasesUpdated end the requested lockout.
                purchaseStarted = true;
            } else {
                Utils.logError(TAG, "productDetailsToUse is null!");
                lockoutUUIDToEndRequested = null;
            }
        } else
            Utils.logWarning(TAG, "Billing manager is null or client response code is not ok, returning!");
    }

    /**
     * Passes every restriction setting to Utils.updatePendingLists and stages whichever lists it
     * reports as changed. For example, a result of 2 stages only listUsageRules. With isApply
     * false, the caller must apply the staged writes itself.
     */
    private void updatePendingLists(boolean isApply) {
        Utils.logDebug(TAG, "updatePendingLists()");

        int results = Utils.updatePendingLists(this, lockoutPeriods, usageRules, appLists, websiteLists, locationLists,
                dailyLocking, usageBasedLockoutsEnabled, preventChangesDuringUsageEnforcement, preventChangesScheduled,
                preventChangesScheduledMinutesPrior, preventChangesDuringTime,
                preventChangesDuringTimeStartHour, preventChangesDuringTimeStartMinute,
                preventChangesDuringTimeEndHour, preventChangesDuringTimeEndMinute,
                allowProhibitedChangesWithPassword);

        // 1: lockout periods changed, 2: usage rules changed, 3: both
        if (results > 0) {
            if (results == 1
                    || results == 3)
                putStringPref("lockoutPeriods", new Gson().toJsonTree(lockoutPeriods).toString(), false);
            if (results == 2
                    || results == 3)
                putStringPref("listUsageRules", new Gson().toJsonTree(usageRules).toString(), false);

            if (isApply)
                prefsEditor.apply();
        }
    }

    /**
     * When hidden from recents and at the task root, back removes the whole task. It also sets
     * exitedByBackPress, which suppresses GO_HOME and the task removal in onStop.
     */
    @Override
    public void onBackPressed() {
        Utils.logDebug(TAG, "onBackPressed");

        if (hideFromRecents && isTaskRoot()) {
            exitedByBackPress = true;
            finishAndRemoveTask();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.logDebug(TAG, "onCreate() " + finishedByOtherPea);

        // The flag is still set, so an earlier instance is alive. The recorded time opens
        // onBillingError's 400 ms window for the error that closing its flow may cause.
        if (paidExitActivityAlive) {
            // Another instance is still alive, ask it to finish
            Utils.sendBroadcastWithExtras(this, "LockMeOut.INTENT_FINISH_EXISTING_PEA", null);
            billingFlowStartTime = SystemClock.elapsedRealtime();
        }
        paidExitActivityAlive = true;

        setContentView(R.layout.activity_paid_exit);
        // Requests fullscreen, hiding the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        rootLayout = findViewById(R.id.rootLayout);
        consumingOverlay = findViewById(R.id.consumingOverlay);

        // Saved state takes priority over the intent. It keeps purchaseStarted across recreation,
        // so a returning purchase ends the requested lockout rather than the saved preference
        // value.
        if (savedInstanceState != null) {
            Utils.logDebug(TAG, "Restoring from savedInstanceState");

            purchaseStarted = savedInstanceState.getBoolean("purchaseStarted");
            lockoutUUIDToEndRequested = savedInstanceState.getString("lockoutUUIDToEnd");
        } else {
            lockoutUUIDToEndRequested = getIntent().getStringExtra("lockoutUUIDToEnd");
        }
        Utils.logDebug(TAG, "lockoutUUIDToEndRequested: " + lockoutUUIDToEndRequested);

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout,(v, insets) -> applyWindowInsets(v, insets));

        // Change URIs carry the sender's name in the first path segment and a JSON array of
        // changed keys in the second.
        prefsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                if (uri != null) {
                    String senderName = uri.getPathSegments().get(0);
                    // Skips this activity's own writes, since the in-memory lists already match
                    // them.
                    if (senderName.equals(TAG))
                        return;
                    String jsonChangedPrefs = uri.getPathSegments().get(1);
                    List<String> changedPrefs = new Gson().fromJson(jsonChangedPrefs, new TypeToken<List<String>>() { }.getType());
                    if (changedPrefs == null)
                        changedPrefs = new ArrayList<>();
                    for (String prefKey : changedPrefs) {
                        switch (prefKey) {
                            case "lockoutPeriods":
                                Utils.logDebug(TAG, "prefKey [" + prefKey + "] was changed by [" + senderName + "]");
                                loadLockoutPeriods();
                                // After a reload, the requested lockout may have been ended by
                                // another component.
                                finishIfLockoutNoLongerCurrent();
                                break;
                            case "listUsageRules":
                                Utils.logDebug(TAG, "prefKey [" + prefKey + "] was changed by [" + senderName + "]");
                                loadUsageRules();
                                break;
                        }
                    }
                }
            }
        };
        // Apart from the bind and finish actions, most actions act only while the activity is at
        // least STARTED and not finishing. Update actions change the in-memory lists, stage and
        // apply the writes, then send message 10 to the monitor service with a bundle naming the
        // action and what changed.
        intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                if (intentAction == null)
                    return;
                Bundle bundle = intent.getExtras();

                switch (intentAction) {
                    case "com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND":
                        Utils.logDebug(TAG, "Receiving intent that we should bind or unbind MonitorService");

                        if (bundle != null
                                && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                                && !isFinishing()) {
                            // Binds when the service reports it is running. Unbinding is skipped
                            // while a purchase is being consumed.
                            if (bundle.getBoolean("running"))
                                bindMonitorService3(TAG);
                            else if (!consumingPurchase)
                                unbindMonitorService3();
                        }
                        break;
                    case "com.ralnora.lockmeout.RECENT_APPS_SCREEN_DETECTED":
                        Utils.logDebug(TAG, "Receiving intent that DAS detected recent apps screen");

                        // Utils.isTrialActive is set true in onStart and false in onStop by this
                        // activity.
                        if (hideFromRecents
                                && Utils.isTrialActive
                                && powerManager.isScreenOn()
                                && !exitedByBackPress)
                            sendBroadcast(new Intent("com.ralnora.lockmeout.GO_HOME").setPackage(getPackageName()));
                        break;
                    case "com.ralnora.lockmeout.INTENT_UPDATE_LOCKOUT_TIMES":
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && !isFinishing()) {
                            Utils.logDebug(TAG, "Receiving intent to update lockout times");

                            boolean didUpdate = false;
                            // The lockout times and any pending-list changes are staged together
                            // and applied once.
                            if (Utils.updateAllLockoutTimes(lockoutPeriods, false)) {
                                putStringPref("lockoutPeriods",
                                        new Gson().toJsonTree(lockoutPeriods).toString(), false);
                                updatePendingLists(false);
                                prefsEditor.apply();
                                didUpdate = true;
                            }

                            Bundle resultBundle = new Bundle();
                            resultBundle.putString("requestedIntent", intentAction);
                            resultBundle.putBoolean("updatedLockoutTimes", didUpdate);
                            sendMessageToMonitorService(10, resultBundle);

                            // Only lockout times can change whether the requested lockout is still
                            // current.
                            if (didUpdate)
                                finishIfLockoutNoLongerCurrent();
                        }
                        break;
                    case "com.ralnora.lockmeout.INTENT_UPDATE_USAGE_RULE_TIMES":
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && !isFinishing()) {
                            Utils.logDebug(TAG, "Receiving intent to update all usage rule times");

                            boolean didUpdate = false;
                            if (Utils.updateUsageRuleTimes(usageRules)) {
                                putStringPref("listUsageRules",
                                        new Gson().toJsonTree(usageRules).toString(), false);
                                updatePendingLists(false);
                                prefsEditor.apply();
                                didUpdate = true;
                            }

                            Bundle resultBundle = new Bundle();
                            resultBundle.putString("requestedIntent", intentAction);
                            resultBundle.putBoolean("updatedUsageRuleTimes", didUpdate);
                            sendMessageToMonitorService(10, resultBundle);
                        }
                        break;
                    case "com.ralnora.lockmeout.INTENT_UPDATE_PENDING_LIST_CHANGES":
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && !isFinishing()) {
                            Utils.logDebug(TAG, "Receiving intent to update pending list changes");

                            updatePendingLists(true);
                            Bundle resultBundle = new Bundle();
                            resultBundle.putString("requestedIntent", intentAction);
                            sendMessageToMonitorService(10, resultBundle);
                        }
                        break;
                    case "com.ralnora.lockmeout.INTENT_UPDATE_LOCKOUT_AND_USAGE_RULES_AFTER_TIME_CHANGE":
                        if (bundle != null
                                && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                                && !isFinishing()) {
                            Utils.logDebug(TAG, "Receiving intent to update lockout and usage rule times after time change");

                            boolean didUpdateLockouts = false;
                            boolean didUpdateUsageRules = false;
                            // Bundle.getLong returns 0 when the key is absent.
                            long timeDifference = bundle.getLong("timeDifferenceMs");

                            if (Utils.adjustLockoutTimesAfterTimeChange(lockoutPeriods, timeDifference)) {
                                putStringPref("lockoutPeriods",
                                        new Gson().toJsonTree(lockoutPeriods).toString(), false);
                                didUpdateLockouts = true;
                            }
                            if (Utils.adjustUsageRuleTimesAfterTimeChange(usageRules, timeDifference)) {
                                putStringPref("listUsageRules",
                                        new Gson().toJsonTree(usageRules).toString(), false);
                                didUpdateUsageRules = true;
                            }

                            // This applies its own writes only if pending lists changed, and that
                            // apply also flushes the adjusted lists staged above.
                            updatePendingLists(true);

                            if (didUpdateLockouts || didUpdateUsageRules)
                                prefsEditor.apply();

                            Bundle resultBundle = new Bundle();
                            resultBundle.putString("requestedIntent", intentAction);
                            resultBundle.putBoolean("updatedLockoutTimes", didUpdateLockouts);
                            resultBundle.putBoolean("updatedUsageRuleTimes", didUpdateUsageRules);
                            sendMessageToMonitorService(
                                    10, resultBundle);
                        }
                        break;
                    case "com.ralnora.lockmeout.INTENT_UPDATE_LOCKOUT_AND_USAGE_RULES_AFTER_TIMEZONE_CHANGE":
                        if (bundle != null
                                && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                                && !isFinishing()) {
                            Utils.logDebug(TAG, "Receiving intent to update lockout and usage rule times after timezone change");

                            boolean didUpdateLockouts = false;
                            boolean didUpdateUsageRules = false;
                            long timeDifference = bundle.getLong("timeDifferenceMs");

                            // The lockout adjustment after a timezone change also receives the
                            // usage rules.
                            if (Utils.adjustLockoutTimesAfterTimezoneChange(lockoutPeriods, usageRules, timeDifference)) {
                                putStringPref("lockoutPeriods",
                                        new Gson().toJsonTree(lockoutPeriods).toString(), false);
                                didUpdateLockouts = true;
                            }
                            if (Utils.adjustUsageRuleTimesAfterTimezoneChange(usageRules, timeDifference)) {
                                putStringPref("listUsageRules",
                                        new Gson().toJsonTree(usageRules).toString(), false);
                                didUpdateUsageRules = true;
                            }

                            updatePendingLists(true);

                            if (didUpdateLockouts || didUpdateUsageRules)
                                prefsEditor.apply();

                            Bundle resultBundle = new Bundle();
                            resultBundle.putString("requestedIntent", intentAction);
                            resultBundle.putBoolean("updatedLockoutTimes", didUpdateLockouts);
                            resultBundle.putBoolean("updatedUsageRuleTimes", didUpdateUsageRules);
                            sendMessageToMonitorService(
                                    10, resultBundle);
                        }
                        break;
                    case "com.ralnora.lockmeout.INTENT_ENABLE_USAGE_LOCKOUT":
                        if (bundle != null
                                && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                                && !isFinishing()) {
                            Utils.logDebug(TAG, "Receiving intent to enable usage lockouts");

                            boolean didUpdate = false;
                            String jsonListUsageRuleUUIDs = bundle.getString("jsonListUsageRuleUUIDs");
                            List<String> listUsageRuleUUIDs = new Gson().fromJson(jsonListUsageRuleUUIDs, new TypeToken<List<String>>() { }.getType());
                            if (listUsageRuleUUIDs == null)
                                listUsageRuleUUIDs = new ArrayList<>();
                            // Each string is looked up as a usage-rule UUID, and the lockout is
                            // then found through the rule's lockout UUID.
                            for (String lockoutUUID : listUsageRuleUUIDs) {
                                int rulePos = usageRules.indexOf(new UsageRule(UUID.fromString(lockoutUUID)));
                                if (rulePos != -1) {
                                    UsageRule usageRule = usageRules.get(rulePos);
                                    Lockout lockout = lockoutPeriods.get(lockoutPeriods.indexOf(new Lockout(usageRule.getLockoutUUID())));
                                    Utils.enableUsageLockout(usageRule, lockout);
                                    didUpdate = true;
                                }
                            }

                            // Only lockoutPeriods is written here.
                            if (didUpdate)
                                putStringPref("lockoutPeriods", new Gson().toJsonTree(lockoutPeriods).toString(), true);
                            Bundle resultBundle = new Bundle();
                            resultBundle.putString("requestedIntent", intentAction);
                            resultBundle.putBoolean("updatedLockoutTimes", didUpdate);
                            sendMessageToMonitorService(10, resultBundle);
                        }
                        break;
                    case "com.ralnora.lockmeout.INTENT_RESET_LOCKOUT_AND_USAGE_RULE_TIMES":
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && !isFinishing()) {
                            Utils.logDebug(TAG, "Receiving intent to reset lockout and usage rule times");

                            // The reset is reported as changing both lockouts and usage rules,
                            // without checking.
                            Utils.resetLockoutAndUsageRuleTimes(lockoutPeriods, usageRules);

                            putStringPref("lockoutPeriods", new Gson().toJsonTree(lockoutPeriods).toString(), false);
                            putStringPref("listUsageRules", new Gson().toJsonTree(usageRules).toString(), false);
                            updatePendingLists(false);

                            prefsEditor.apply();
                            Bundle resultBundle = new Bundle();
                            resultBundle.putString("requestedIntent", intentAction);
                            resultBundle.putBoolean("updatedLockoutTimes", true);
                            resultBundle.putBoolean("updatedUsageRuleTimes", true);
                            sendMessageToMonitorService(10, resultBundle);
                        }
                        break;
                    // Set before finishing, so onDestroy leaves paidExitActivityAlive true for the
                    // new instance, and clearLockoutUUIDsAndFinish skips message 4.
                    case "LockMeOut.INTENT_FINISH_EXISTING_PEA":
                        Utils.logDebug(TAG, "Receiving intent to finish because another PEA is being created");
                        finishedByOtherPea = true;
                        clearLockoutUUIDsAndFinish(true);
                        break;
                }
            }
        };

        ImageView exitButton = findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain finish, which leaves the task in place.
                finish();
            }
        });

        // Created before the observer and receiver are registered, because their callbacks read
        // and write these preferences.
        prefs = new PreferencesProvider.MultiProcessSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit(TAG);

        getContentResolver().registerContentObserver(Uri.parse(
                "content://" + getString(R.string.sharedprefsprovider_authorities)), true, prefsObserver);

        // This marker is also set in onStart, and both markers are cleared in onStop under the
        // same edition checks.
        if (!prefs.getBoolean("activityOpenedThatCanWriteToSamePrefs", false))
            putBooleanPref("activityOpenedThatCanWriteToSamePrefs", true, true);

        monitorUsage = prefs.getBoolean("monitorUsage", true);
        dailyLocking = prefs.getBoolean("dailyLocking", true);
        usageBasedLockoutsEnabled = prefs.getBoolean("usageBasedLockoutsEnabled", true);
        hideFromRecents = prefs.getBoolean("hideFromRecents", false);
        // Allowing prohibited changes with a password also requires a non-empty stored parolaU.
        allowProhibitedChangesWithPassword = prefs.getBoolean("allowProhibitedChangesWithPassword", false)
                && !prefs.getString("parolaU", "").isEmpty();
        preventChangesDuringUsageEnforcement = prefs.getBoolean("preventChangesDuringUsageEnforcement", true);
        preventChangesScheduled = prefs.getBoolean("preventChangesScheduled", true);
        // The defaults are 30 minutes of warning and a daily window from 7:00 to 23:00.
        preventChangesScheduledMinutesPrior = prefs.getInt("preventChangesScheduledMinutesPrior", 30);
        preventChangesDuringTime = prefs.getBoolean("preventChangesDuringTime", false);
        preventChangesDuringTimeStartHour = prefs.getInt("preventChangesDuringTimeStartHour", 7);
        preventChangesDuringTimeStartMinute = prefs.getInt("preventChangesDuringTimeStartMinute", 0);
        preventChangesDuringTimeEndHour = prefs.getInt("preventChangesDuringTimeEndHour", 23);
        preventChangesDuringTimeEndMinute = prefs.getInt("preventChangesDuringTimeEndMinute", 0);

        loadLockoutPeriods();
        loadUsageRules();

        appLists = new Gson().fromJson(prefs.getString("jsonListAppLists", ""), new TypeToken<List<AppList>>() { }.getType());
        if (appLists == null)
            appLists = new ArrayList<>();
        websiteLists = new Gson().fromJson(prefs.getString("jsonListWebsiteLists", ""), new TypeToken<List<WebsiteList>>() { }.getType());
        if (websiteLists == null)
            websiteLists = new ArrayList<>();
        locationLists = new Gson().fromJson(prefs.getString("jsonListLocationLists", ""), new TypeToken<List<LockoutLocationList>>() { }.getType());
        if (locationLists == null)
            locationLists = new ArrayList<>();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND");
        // This action is registered only on Android 12 (API S) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            intentFilter.addAction("com.ralnora.lockmeout.RECENT_APPS_SCREEN_DETECTED");
        intentFilter.addAction("com.ralnora.lockmeout.INTENT_UPDATE_LOCKOUT_TIMES");
        intentFilter.addAction("com.ralnora.lockmeout.INTENT_UPDATE_USAGE_RULE_TIMES");
        intentFilter.addAction("com.ralnora.lockmeout.INTENT_UPDATE_PENDING_LIST_CHANGES");
        intentFilter.addAction("com.ralnora.lockmeout.INTENT_UPDATE_LOCKOUT_AND_USAGE_RULES_AFTER_TIME_CHANGE");
        intentFilter.addAction("com.ralnora.lockmeout.INTENT_UPDATE_LOCKOUT_AND_USAGE_RULES_AFTER_TIMEZONE_CHANGE");
        intentFilter.addAction("com.ralnora.lockmeout.INTENT_ENABLE_USAGE_LOCKOUT");
        intentFilter.addAction("com.ralnora.lockmeout.INTENT_RESET_LOCKOUT_AND_USAGE_RULE_TIMES");
        intentFilter.addAction("LockMeOut.INTENT_FINISH_EXISTING_PEA");
        // From Android 13 (API Tiramisu) an export flag is required; RECEIVER_NOT_EXPORTED accepts
        // broadcasts from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(intentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(intentReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        Utils.logDebug(TAG, "onDestroy()");
        // Undoes both registrations made in onCreate.
        unregisterReceiver(intentReceiver);
        getContentResolver().unregisterContentObserver(prefsObserver);
        // A newer instance already owns the static flag, so clearing it here would hide that
        // instance from the next onCreate.
        if (finishedByOtherPea)
            Utils.logDebug(TAG, "Not resetting paidExitActivityAlive because we were signaled to close by one.");
        else paidExitActivityAlive = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.logDebug(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.logDebug(TAG, "onResume()");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Utils.logDebug(TAG, "onSaveInstanceState");

        if (purchaseStarted)
            savedInstanceState.putBoolean("purchaseStarted", true);
        if (lockoutUUIDToEndRequested != null)
            savedInstanceState.putString("lockoutUUIDToEnd", lockoutUUIDToEndRequested);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.logDebug(TAG, "onStart()");

        // The flag stays true until onStop and gates the GO_HOME broadcast in the receiver.
        Utils.isTrialActive = true;
        if (!prefs.getBoolean("activityOpenedThatCanWriteToSamePrefs", false))
            putBooleanPref("activityOpenedThatCanWriteToSamePrefs", true, true);

        // Billing is rebuilt on every start, to match its destruction in onStop.
        initBilling();

        // Binds when usage is being monitored or any lockout is currently active.
        if (monitorUsage || !Utils.getActiveLockoutsAll(lockoutPeriods, dailyLocking).isEmpty())
            bindMonitorService3(TAG);

        if (!prefs.getBoolean("activityReadyToWriteToSamePrefs", false))
            putBooleanPref("activityReadyToWriteToSamePrefs", true, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.logDebug(TAG, "onStop()");

        // Billing is torn down here and a new BillingManager is made in the next onStart.
        unbindMonitorService3();

        if (billingManager != null)
            billingManager.destroy();

        Utils.isTrialActive = false;

        // Configuration changes keep the markers, so a recreated instance does not briefly mark
        // the preferences as unwritable.
        if (!Utils.isFreeVersion && !Utils.isMapsSupported) {
            if (!isChangingConfigurations()) {
                putBooleanPref("activityReadyToWriteToSamePrefs", false, true);
                putBooleanPref("activityOpenedThatCanWriteToSamePrefs", false, true);
            }
        }

        // These global flags are reset only for this combination of edition and debug state, and
        // not across configuration changes.
        if (!Utils.isFreeVersion && !Utils.isMapsSupported && !Utils.isDebugLogging
                && !Utils.isPremiumUnlocked && !isChangingConfigurations()) {
            Utils.isPurchasePending = false;
            Utils.isLockoutsDisabled = false;
            Utils.isClockLockoutsIgnored = false;
            Utils.isUsageRulesDisabled = false;

            if (hideFromRecents && powerManager.isScreenOn()) {
                // If the user leaves during a started purchase while the screen is on and the
                // activity is hidden from recents, the task is removed rather than left in the
                // background.
                if (purchaseStarted && !exitedByBackPress) {
                    if (isTaskRoot())
                        finishAndRemoveTask();
                    else
                        sendBroadcast(new Intent("com.ralnora.lockmeout.INTENT_FINISH_AND_REMOVE_TASK").setPackage(getPackageName()));
                }
            }
        }
    }
}
