/*
 * Shows a full-screen blocking screen while lockouts are active. It reads the lockout list as JSON
 * from multi-process preferences and works out when the relevant lockout ends, then drives two
 * Handler loops: a countdown and an emergency-allowance card with a cooldown. An optional paid
 * exit uses the billing manager. onCreate builds the views, handlers and a broadcast receiver,
 * which stays registered until onDestroy. onStart binds to MonitorService and decides the initial
 * card state, and onStop unbinds, stops both loops and may finish the screen. Messages to the
 * service are queued as runnables until the binder connects, then replayed.
 */
package com.ralnora.lockmeout.ui;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.transition.TransitionManager;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.receivers.AdminReceiver;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billing.BillingManager;
import billing.ProductIds;

public class LockedOutActivity extends AppCompatActivity {

    private static final String TAG = "LockMeOut.LockedOutActivity";
    /**
     * The receiver listens for the first three actions. The fourth is only sent from onStop,
     * limited to this package, when this activity is not the task root.
     */
    private static final String INTENT_LOCKOUT_STARTED = "com.ralnora.lockmeout.INTENT_LOCKOUT_STARTED";
    private static final String INTENT_ALL_VISIBLE_LOCKOUTS_ENDED = "com.ralnora.lockmeout.INTENT_ALL_VISIBLE_LOCKOUTS_ENDED";
    private static final String INTENT_LOCKOUTS_UPDATED = "com.ralnora.lockmeout.INTENT_LOCKOUTS_UPDATED";
    private static final String INTENT_FINISH_AND_REMOVE_TASK = "com.ralnora.lockmeout.INTENT_FINISH_AND_REMOVE_TASK";

    /**
     * Read by the delayed runnable posted in onStop, so a screen that was already destroyed does
     * not try to finish again.
     */
    private boolean activityDestroyed;
    private boolean showingBlockedApp;
    private boolean showingBlockedWebsite;
    private boolean permissionMissing;
    /**
     * These two flags guard the Handler loops so each runnable is posted at most once. A second
     * post would start two loops that keep rescheduling each other.
     */
    private boolean updatingEmergencyViews;
    private boolean updatingTimeLeft;
    /**
     * True when any of the blocked-app, blocked-website or missing-permission messages is shown.
     * onStart uses it to decide whether the body can be hidden.
     */
    private boolean showingLockoutMessage;
    private boolean showEmergencyAllowance;
    private boolean showPaidExit;
    private boolean boundToService;

    /**
     * Null until onServiceConnected and again after disconnect or unbind. While it is null,
     * sendMessageToService queues work in pendingServiceMessages.
     */
    private Messenger monitorServiceMessenger = null;
    private List<Runnable> pendingServiceMessages;

    private Handler emergencyHandler;
    private Handler timeLeftHandler;
    private Runnable emergencyUpdater;
    private Runnable timeLeftUpdater;

    private PreferencesProvider.MultiProcessSharedPreferences preferences;
    private PowerManager powerManager;
    private BroadcastReceiver lockoutReceiver;

    private List<Lockout> lockouts;
    private List<Lockout> activeLockouts;
    private String blockedAppPackage;
    private String blockedWebsite;
    /**
     * Epoch milliseconds. In blocked-app or blocked-website mode, 0 means no active lockout
     * matches the shown target.
     */
    private long lockoutEndTime;
    /**
     * Loaded once in onCreate. The default of 0 places the last allowance far in the past, so the
     * allowance counts as available.
     */
    private long lastEmergencyAllowanceTime;
    /**
     * Converted from preference units. For example, 30 s becomes 30000 ms and 5 min becomes 300000
     * ms.
     */
    private int emergencyAllowanceDurationMs;
    private int emergencyIntervalMs;

    private View bodyView;
    private TextView messageView;
    private CardView emergencyAllowanceCard;
    private RelativeLayout rootLayout;
    private TextView emergencyAllowanceButton;
    private TextView emergencyUnavailableView;
    private TextView timeRemainingView;
    private TextView paidExitButton;

    private BillingManager billingHelper;
    /**
     * Null until the first product details response. After that it holds the merged details used
     * by the paid-exit click.
     */
    private List<ProductDetails> skuDetailsList;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Utils.logDebug(TAG,"onServiceConnected()");

            monitorServiceMessenger = new Messenger(service);

            // Each queued runnable calls sendMessageToService, which now sees a non-null messenger
            // and sends directly. The list is then cleared so nothing is replayed twice.
            if (pendingServiceMessages != null) {
                for (Runnable message : pendingServiceMessages) {
                    message.run();
                }
                pendingServiceMessages = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Utils.logDebug(TAG,"onServiceDisconnected()");

            // Queued messages are dropped here, so anything queued before a disconnect is not sent
            // on a later reconnect.
            monitorServiceMessenger = null;
            pendingServiceMessages = null;
        }
    };

    /**
     * Called from onCreate, onStart and the receiver so the screen follows changes written by
     * other processes. Gson returns null for the empty default string, which the next line turns
     * into an empty list. activeLockouts is then filtered using "dailyLocking", which defaults to
     * true.
     */
    private void loadLockouts() {
        String jsonLockouts = preferences.getString("lockoutPeriods", "");
        Gson gson = new Gson();
        Type type = new TypeToken<List<Lockout>>() {
        }.getType();
        lockouts = gson.fromJson(jsonLockouts, type);
        if (lockouts == null) lockouts = new ArrayList<>();

        activeLockouts = Utils.getActiveLockoutsAll(lockouts, preferences.getBoolean("dailyLocking", true));
    }

    private void bindMonitorService() {
        Utils.logDebug(TAG,"Binding monitor service");
        Intent monitorIntent = new Intent(getApplicationContext(), MonitorService.class);
        // BIND_AUTO_CREATE starts the service if needed. boundToService makes unbindMonitorService
        // act only after a bind.
        bindService(monitorIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        boundToService = true;
    }

    private void finishActivity() {
        // On API 21 and later the task is also removed from recents. Older versions just finish
        // the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    private void startUpdatingEmergencyViews() {
        Utils.logDebug(TAG,"startUpdatingEmergencyAllowanceViews");
        if (!updatingEmergencyViews) {
            updatingEmergencyViews = true;
            // The first run is posted immediately. The runnable then reschedules itself as needed.
            emergencyHandler.post(emergencyUpdater);
        } else {
            Utils.logWarning(TAG,"handlerUpdateEmergencyAllowanceViews already running!");
        }
    }

    private void startUpdatingTimeLeft() {
        Utils.logDebug(TAG,"startUpdatingLockedOutTime");
        if (!updatingTimeLeft) {
            updatingTimeLeft = true;
            timeLeftHandler.post(timeLeftUpdater);
        } else {
            Utils.logWarning(TAG,"handlerUpdateLockedOutTimeLeft already running!");
        }
    }

    private void stopUpdatingEmergencyViews() {
        Utils.logDebug(TAG,"stopUpdatingEmergencyAllowanceViews");
        if (updatingEmergencyViews) {
            // Removing the pending callback ends the loop. Resetting the flag lets a later start
            // post it again.
            emergencyHandler.removeCallbacks(emergencyUpdater);
            updatingEmergencyViews = false;
        } else {
            Utils.logWarning(TAG,"handlerUpdateEmergencyAllowanceViews not running!");
        }
    }

    private void stopUpdatingTimeLeft() {
        Utils.logDebug(TAG,"stopUpdatingLockedOutTimeLeft");
        if (updatingTimeLeft) {
            timeLeftHandler.removeCallbacks(timeLeftUpdater);
            updatingTimeLeft = false;
        } else {
            Utils.logWarning(TAG,"handlerUpdateLockedOutTimeLeft not running!");
        }
    }

    private void unbindMonitorService() {
        if (boundToService) {
            unbindService(serviceConnection);
            boundToService = false;
            // The next onStart binds afresh, so the old messenger and any unsent queued messages
            // are discarded. A message queued in onStop before the connection came up is lost
            // here.
            monitorServiceMessenger = null;
            pendingServiceMessages = null;
        }
    }

    /**
     * Picks the latest end time among active lockouts that actually block what is shown. For
     * example, if two matching lockouts end at 10:00 and 11:00, the countdown targets 11:00.
     */
    private void updateLockoutEndTime() {
        if (showingBlockedApp) {
            lockoutEndTime = 0;
            for (Lockout lockout : activeLockouts) {
                long lockoutEnd = lockout.getEndTime();
                // A probe item built from the package is looked up with contains, so matching
                // depends on how AppListItem defines equality. The app counts as blocked in block
                // mode if listed, and in allow mode if not listed.
                AppListItem blockedAppItem = new AppListItem(blockedAppPackage, "", true);
                if (lockoutEnd > lockoutEndTime && ((lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_BLOCK_APPS && lockout.getAppListToBlock().getListApps().contains(blockedAppItem)) || (lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_ALLOW_APPS && !lockout.getAppListToAllow().getListApps().contains(blockedAppItem)))) {
                    lockoutEndTime = lockoutEnd;
                }
            }
            // When nothing blocks the app any more, the blocked-app mode is cleared and the method
            // recurses once. With both flags now false, it falls to the general end time of all
            // active lockouts, and the message is hidden with a transition.
            if (lockoutEndTime == 0) {
                showingBlockedApp = false;
                blockedAppPackage = "";
                updateLockoutEndTime();
                TransitionManager.beginDelayedTransition(rootLayout);
                messageView.setVisibility(View.GONE);
            }
        }
        else if (showingBlockedWebsite) {
            lockoutEndTime = 0;
            for (Lockout lockout : activeLockouts) {
                long lockoutEnd = lockout.getEndTime();
                // The site must be listed exactly, as a whole string, in the lockout's list of
                // URLs and keywords.
                if (lockoutEnd > lockoutEndTime && lockout.isBlockingWebsites() && lockout.getWebsiteListToBlock().getListURLsAndKeywords().contains(blockedWebsite)) {
                    lockoutEndTime = lockoutEnd;
                }
            }
            if (lockoutEndTime == 0) {
                showingBlockedWebsite = false;
                blockedWebsite = "";
                updateLockoutEndTime();
                TransitionManager.beginDelayedTransition(rootLayout);
                messageView.setVisibility(View.GONE);
            }
        } else lockoutEndTime = Utils.getLockoutEndTime(activeLockouts);
    }

    /**
     * Called from UI callbacks and the billing listener. When not yet connected, a runnable
     * capturing what and data is queued and replayed by onServiceConnected. It checks the
     * messenger again because the queue may be run after a disconnect. Send failures are only
     * logged, not retried.
     */
    public void sendMessageToService(final int what, final Bundle data) {
        if (monitorServiceMessenger != null) {
            Utils.logDebug(TAG,"Sending message " + what);
            // The Message has no target handler. The Messenger routes it to the service.
            Message message = Message.obtain(null, what);
            if (data != null) message.setData(data);
            try {
                monitorServiceMessenger.send(message);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logError(TAG,"Error: " + e.getMessage());
            }
        } else {
            Utils.logWarning(TAG,"monitorServiceMessenger still null! Adding message to list");

            if (pendingServiceMessages == null) {
                pendingServiceMessages = new ArrayList<>();
            }

            pendingServiceMessages.add(new Runnable() {
                @Override
                public void run() {
                    if (monitorServiceMessenger != null) {
                        sendMessageToService(what, data);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.logDebug(TAG,"onCreate");

        // Full-screen flag and a black window background so the blocked content is not visible
        // behind the layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        setContentView(R.layout.activity_locked_out);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        rootLayout = findViewById(R.id.root_layout);
        bodyView = findViewById(R.id.body);
        messageView = findViewById(R.id.textView_message);
        emergencyAllowanceCard = findViewById(R.id.cardView_emergency_allowance);
        CardView paidExitCard = findViewById(R.id.cardView_paid_exit);
        emergencyAllowanceButton = findViewById(R.id.button_emergency_allowance);
        emergencyUnavailableView = findViewById(R.id.textView_emergency_allowance_unavailable);
        paidExitButton = findViewById(R.id.button_paid_exit);
        timeRemainingView = findViewById(R.id.textView_time_remaining);

        // Multi-process preferences let values written by the service process be read here.
        preferences = new PreferencesProvider.MultiProcessSharedPreferences(getApplicationContext());

        emergencyAllowanceDurationMs = preferences.getInt("emergencyAllowanceTimeSec", 30) * 1000;
        emergencyIntervalMs = preferences.getInt("emergencyIntervalTimeMin", 5) * 60 * 1000;
        showEmergencyAllowance = preferences.getBoolean("showEmergencyAllowance", false);
        showPaidExit = preferences.getBoolean("showPaidExit", true);

        if (showEmergencyAllowance) {
            emergencyAllowanceButton.setText(getString(R.string.button_emergency_allowance, Utils.formatDuration(this, false, false, true, true, true, emergencyAllowanceDurationMs)));
        }

        // The paid-exit card stays hidden until a product details response contains the configured
        // SKU.
        paidExitCard.setVisibility(View.GONE);

        if (showPaidExit) {
            billingHelper = new BillingManager(this, new BillingManager.BillingUpdatesListener() {
                @Override
                public void onBillingClientSetupFinished() {
                    Utils.logDebug(TAG,"onBillingClientSetupFinished()");
                    // After setup, purchases are queried and details are requested for every
                    // product id of type "inapp". The details callback passes null as the second
                    // argument.
                    billingHelper.queryPurchases();
                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    for (String sku : ProductIds.getProductIds("inapp"))
                        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("inapp").build());
                    billingHelper.queryProductDetails(products, null);
                }

                @Override
                public void onBillingError(int responseCode) {
                    Utils.logError(TAG,"onBillingError() responseCode: " + responseCode);
                }

                @Override
                public void onProductDetailsResponse(List<ProductDetails> skuDetailsList) {
                    Utils.logDebug(TAG,"onProductDetailsResponse()");

                    // On later responses, an entry equal to a new one is removed first, so the new
                    // one is appended without a duplicate.
                    if (LockedOutActivity.this.skuDetailsList == null) {
                        LockedOutActivity.this.skuDetailsList = new ArrayList<>(skuDetailsList);
                    } else {
                        for (ProductDetails newSkuDetails : skuDetailsList) {
                            if (LockedOutActivity.this.skuDetailsList.contains(newSkuDetails)) {
                                LockedOutActivity.this.skuDetailsList.remove(newSkuDetails);
                            }
                            LockedOutActivity.this.skuDetailsList.add(newSkuDetails);
                        }
                    }

                    // Only this response is scanned. The card is shown when its product id matches
                    // "paidExitSku", which defaults to "buy_paid_exit_3", and the button shows
                    // that product's formatted one-time price.
                    for (ProductDetails skuDetails : skuDetailsList) {
                        final String sku = skuDetails.getProductId();
                        final String price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();

                        if (sku.equals(preferences.getString("paidExitSku", "buy_paid_exit_3"))) {
                            TransitionManager.beginDelayedTransition(rootLayout);
                            paidExitCard.setVisibility(View.VISIBLE);
                            paidExitButton.setText(getString(R.string.button_paid_exit, price));
                        }

                        Utils.logDebug(TAG,"SKU: " + sku + ", price: " + price);
                    }
                }

                @Override
                public void onPurchasesUpdated(List<Purchase> purchases) {
                    Utils.logDebug(TAG,"onPurchasesUpdated()");

                    // Only the first product id of each purchase is checked. Purchases of the five
                    // paid-exit ids are consumed so they can be bought again, then message 5 is
                    // sent to the service. Other ids are ignored.
                    for (Purchase purchase : purchases) {
                        String sku = purchase.getProducts().get(0);
                        switch (sku) {
                            case "buy_paid_exit_1":
                            case "buy_paid_exit_2":
                            case "buy_paid_exit_3":
                            case "buy_paid_exit_4":
                            case "buy_paid_exit_5":
                                Utils.logDebug(TAG,"Found consumable: " + sku + ", oid: " + purchase.getOrderId() + ", consuming");
                                billingHelper.consumeAsync(purchase.getPurchaseToken());
                                sendMessageToService(5, null);
                                break;
                        }
                    }
                }

                @Override
                public void onConsumeFinished(String token, int responseCode) {
                    Utils.logDebug(TAG,"onConsumeFinished()");
                }
            });
        }

        // Sends message 4 and closes the screen. The emergency updater disables the card during
        // cooldown, and a disabled view does not dispatch clicks.
        emergencyAllowanceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessageToService(4, null);
                finishActivity();
            }
        });

        paidExitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase flow starts only when the billing manager reports response code 0,
                // details have arrived and an entry matches the configured SKU. Otherwise the
                // click does nothing.
                if (billingHelper != null && billingHelper.getBillingClientResponseCode() == 0) {
                    if (skuDetailsList != null) {
                        ProductDetails skuDetails = null;
                        String paidExitSku = preferences.getString("paidExitSku", "buy_paid_exit_3");
                        for (ProductDetails detail : skuDetailsList) {
                            if (detail.getProductId().equals(paidExitSku)) {
                                skuDetails = detail;
                                break;
                            }
                        }

                        if (skuDetails != null) {
                            billingHelper.initiatePurchaseFlow(Collections.singletonList(
                                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).build()));
                        }
                    }
                }
            }
        });

        lockoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        // Stopping before starting restarts the countdown at once against the
                        // newly computed end time. If the loop was not running, the stop only logs
                        // a warning.
                        case INTENT_LOCKOUT_STARTED:
                            Utils.logDebug(TAG,"Receiving intent that a lockout has started");
                            loadLockouts();
                            updateLockoutEndTime();
                            stopUpdatingTimeLeft();
                            startUpdatingTimeLeft();
                            break;
                        case INTENT_ALL_VISIBLE_LOCKOUTS_ENDED:
                            Utils.logDebug(TAG,"Receiving intent from service that all visible lockouts have ended, finishing!");
                            finishActivity();
                            break;
                        case INTENT_LOCKOUTS_UPDATED:
                            Utils.logDebug(TAG,"Receiving intent that lockouts have been updated");
                            // Only the lists are reloaded here. lockoutEndTime is not recomputed
                            // until another start event or onStart.
                            loadLockouts();
                            break;
                    }
                }
            }
        };

        Intent intent = getIntent();
        final String action = intent.getAction();
        // The launching intent's action selects the mode. The matching extra ("blockedApp" or
        // "blockedWebsite") supplies the target below.
        showingBlockedApp = action != null && action.equals("showMessagingForBlockedApp");
        showingBlockedWebsite = action != null && action.equals("showMessagingForBlockedWebsite");

        loadLockouts();

        // Check whether app detection is needed by an active lockout but unavailable
        boolean needUsageStats = false;
        for (Lockout lockout : activeLockouts) {
            int lockoutMode = lockout.getAppLockoutMode();
            // Lockout mode 1, or mode 4 with a non-empty block list, needs app detection.
            if (lockoutMode == 1 || (lockoutMode == 4 && !lockout.getAppListToBlock().getListApps().isEmpty())) {
                needUsageStats = true;
                break;
            }
        }
        // Set only when detection is needed and the accessibility service is not enabled.
        permissionMissing = !Utils.isAccessibilityServiceEnabled(this) && needUsageStats;

        showingLockoutMessage = showingBlockedApp || showingBlockedWebsite || permissionMissing;

        if (showingLockoutMessage) {
            String message;

            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            ComponentName adminComponentName = new ComponentName(getApplicationContext(), AdminReceiver.class);
            // When device admin is active and detection is available, a second string is appended
            // to the message.
            boolean admin = devicePolicyManager.isAdminActive(adminComponentName);

            if (showingBlockedApp) {
                blockedAppPackage = intent.getStringExtra("blockedApp");
                // The package name is turned into a display name through the package manager.
                message = getString(R.string.dialog_message_locked_out, Utils.getAppName(getPackageManager(), blockedAppPackage));
            } else if (showingBlockedWebsite) {
                blockedWebsite = intent.getStringExtra("blockedWebsite");
                message = getString(R.string.dialog_message_locked_out, blockedWebsite);
            } else {
                message = getString(R.string.dialog_message_unable_to_detect_apps);
            }

            if (admin && !permissionMissing) {
                message = getString(R.string.substring_two_substrings, message, getString(R.string.substring_will_be_locked_out));
            }

            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }

        lastEmergencyAllowanceTime = preferences.getLong("timeLastEmergencyAllowance", 0L);

        timeLeftHandler = new Handler();
        // The countdown redraws, then waits until the next unit boundary. Above one minute it
        // waits the remainder modulo 60000, and at or below one minute the remainder modulo 1000.
        // For example, 90500 ms left waits 30500 ms, and 45300 ms left waits 300 ms. An exact
        // multiple gives 0, so it waits 1 ms. Once the time left is zero or negative it draws once
        // more and stops.
        timeLeftUpdater = new Runnable() {
            @Override
            public void run() {
                long timeUntilLockoutEnds = lockoutEndTime - System.currentTimeMillis();
                timeRemainingView.setText(getString(R.string.textView_time_remaining, Utils.formatDuration(LockedOutActivity.this, true, true, true, true, false, timeUntilLockoutEnds)));
                if (timeUntilLockoutEnds > 0)
                    timeLeftHandler.postDelayed(timeLeftUpdater, Math.max(1, timeUntilLockoutEnds % (timeUntilLockoutEnds <= 60 * 1000 ? 1000 : 60 * 1000)));
            }
        };

        emergencyHandler = new Handler();
        // The emergency card has three phases. While an allowance is still running, the loop
        // sleeps until it ends. Then the card is shown, and it is either enabled, which ends the
        // loop, or greyed out with a countdown until the cooldown passes.
        emergencyUpdater = new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                long sinceLastEmergencyAllowance = currentTime - lastEmergencyAllowanceTime;
                if (sinceLastEmergencyAllowance >= emergencyAllowanceDurationMs) {
                    if (emergencyAllowanceCard.getVisibility() == View.GONE) {
                        TransitionManager.beginDelayedTransition(rootLayout);
                        // The body may have been hidden in onStart, so it is shown before the card
                        // appears.
                        if (bodyView.getVisibility() == View.GONE) bodyView.setVisibility(View.VISIBLE);
                        emergencyAllowanceCard.setVisibility(View.VISIBLE);
                    }
                    sinceLastEmergencyAllowance = currentTime - lastEmergencyAllowanceTime;
                    // Available once duration plus interval have passed since the last allowance.
                    // With 30000 and 300000 ms, the card enables 330000 ms after the last one.
                    if (sinceLastEmergencyAllowance >= emergencyAllowanceDurationMs + emergencyIntervalMs) {
                        TransitionManager.beginDelayedTransition(rootLayout);
                        emergencyAllowanceCard.setEnabled(true);
                        emergencyAllowanceButton.setEnabled(true);
                        emergencyUnavailableView.setVisibility(View.GONE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            emergencyAllowanceCard.setCardBackgroundColor(getColor(R.color.colorAccent));
                        } else {
                            emergencyAllowanceCard.setCardBackgroundColor(getResources().getColor(R.color.colorAccent));
                        }
                    } else {
                        emergencyUnavailableView.setVisibility(View.VISIBLE);
                        emergencyAllowanceCard.setEnabled(false);
                        emergencyAllowanceButton.setEnabled(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            emergencyAllowanceCard.setCardBackgroundColor(getColor(android.R.color.darker_gray));
                        } else {
                            emergencyAllowanceCard.setCardBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                        }
                        // The delay rounds to the next boundary, like the countdown. At 100000 ms
                        // after the last allowance, 230000 ms remain, and 230000 modulo 60000
                        // gives a 50000 ms wait.
                        long timeUntilEnabled = lastEmergencyAllowanceTime + emergencyAllowanceDurationMs + emergencyIntervalMs - currentTime;
                        emergencyUnavailableView.setText(getString(R.string.emergency_allowance_unavailable, Utils.formatDuration(LockedOutActivity.this, true, true, true, true, false, timeUntilEnabled)));
                        emergencyHandler.postDelayed(emergencyUpdater, Math.max(1, timeUntilEnabled % (timeUntilEnabled <= 60 * 1000 ? 1000 : 60 * 1000)));
                    }
                } else {
                    // Still inside a running allowance. For example, 10000 ms into a 30000 ms
                    // allowance, the next run is in 20000 ms.
                    long timeUntilEnabled = lastEmergencyAllowanceTime + emergencyAllowanceDurationMs - currentTime;
                    emergencyHandler.postDelayed(emergencyUpdater, timeUntilEnabled);
                }
            }
        };

        final IntentFilter lockoutFilter = new IntentFilter();
        lockoutFilter.addAction(INTENT_LOCKOUT_STARTED);
        lockoutFilter.addAction(INTENT_ALL_VISIBLE_LOCKOUTS_ENDED);
        lockoutFilter.addAction(INTENT_LOCKOUTS_UPDATED);
        // API 33 and later require an export flag, and RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps from being delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(lockoutReceiver, lockoutFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(lockoutReceiver, lockoutFilter);
    }

    @Override
    protected void onDestroy() {
        Utils.logDebug(TAG,"onDestroy");
        // Set before anything else so the delayed check from onStop skips finishing.
        activityDestroyed = true;
        // Pairs with the registration at the end of onCreate.
        unregisterReceiver(lockoutReceiver);
        if (billingHelper != null) billingHelper.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Utils.logDebug(TAG,"onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.logDebug(TAG,"onResume");

        // Purchases are re-queried on every resume once billing reports code 0, so a purchase
        // finished while the screen was paused is handled.
        if (billingHelper != null && billingHelper.getBillingClientResponseCode() == 0) {
            billingHelper.queryPurchases();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Utils.logDebug(TAG,"onStart");
        // Static flag read elsewhere to tell whether this screen is in front.
        Utils.lockedOutActivityShowing = true;

        bindMonitorService();

        Bundle bundle = new Bundle();
        bundle.putBoolean("loaShowing", true);
        // Message 7 carries "loaShowing" true. It is queued because the bind just requested has
        // not connected yet.
        sendMessageToService(7, bundle);

        loadLockouts();

        // Lockouts may have ended while the screen was stopped. Finishing here skips the
        // countdown, and onStop's stop calls then only log warnings.
        if (activeLockouts.isEmpty()) {
            Utils.logDebug(TAG,"Activity starting while out of an active lockout, finishing!");
            finishActivity();
            return;
        }

        updateLockoutEndTime();

        long currentTime = System.currentTimeMillis();

        // Running means still inside the allowance duration, and available means past duration
        // plus interval. With 30000 and 300000 ms, 10000 ms after the last allowance it is
        // running, and 400000 ms after it is available.
        boolean emergencyAllowanceRunning = System.currentTimeMillis() - lastEmergencyAllowanceTime < emergencyAllowanceDurationMs;
        boolean emergencyAllowanceAvailable = currentTime - lastEmergencyAllowanceTime >= emergencyIntervalMs + emergencyAllowanceDurationMs;
        startUpdatingTimeLeft();

        // The card is hidden when the feature is off or an allowance is running. The body is
        // hidden when no paid exit or message needs it. During a running allowance the loop is
        // started so the card appears when the allowance ends.
        if (!showEmergencyAllowance || emergencyAllowanceRunning) {
            emergencyAllowanceCard.setVisibility(View.GONE);
            if (!showPaidExit && !showingLockoutMessage) bodyView.setVisibility(View.GONE);
            if (emergencyAllowanceRunning) startUpdatingEmergencyViews();
        } else {
            bodyView.setVisibility(View.VISIBLE);
            emergencyAllowanceCard.setVisibility(View.VISIBLE);

            // When already available the card is enabled directly and no loop runs. Otherwise the
            // loop greys it out and counts down to availability.
            if (emergencyAllowanceAvailable) {
                emergencyAllowanceCard.setEnabled(true);
                emergencyAllowanceButton.setEnabled(true);
                emergencyUnavailableView.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    emergencyAllowanceCard.setCardBackgroundColor(getColor(R.color.colorAccent));
                } else {
                    emergencyAllowanceCard.setCardBackgroundColor(getResources().getColor(R.color.colorAccent));
                }
            } else {
                startUpdatingEmergencyViews();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Utils.logDebug(TAG,"onStop");
        Utils.lockedOutActivityShowing = false;

        Bundle bundle = new Bundle();
        bundle.putBoolean("loaShowing", false);
        // Message 7 is sent with "loaShowing" false before unbinding, since the unbind discards
        // the messenger.
        sendMessageToService(7, bundle);

        unbindMonitorService();

        // Both loops stop while the screen is not visible. onStart restarts them with fresh times.
        stopUpdatingTimeLeft();
        stopUpdatingEmergencyViews();

        // After a short delay, finish if the screen is still on and none of the other flagged screens is showing
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 50 ms later, only while this activity still exists, the screen is on and
                // none of the other flagged screens or the purchase flow is in front.
                if (!activityDestroyed && powerManager.isScreenOn() && !Utils.mainActivityShowing && !Utils.settingsActivityShowing && !Utils.permissionRequestShowing && !Utils.purchaseFlowShowing) {
                    // As task root it finishes itself. Otherwise it broadcasts the
                    // finish-and-remove-task action, limited to this package.
                    if (isTaskRoot()) {
                        finishActivity();
                    } else {
                        sendBroadcast(new Intent(INTENT_FINISH_AND_REMOVE_TASK).setPackage(getPackageName()));
                    }
                }
            }
        }, 50);
    }

}
