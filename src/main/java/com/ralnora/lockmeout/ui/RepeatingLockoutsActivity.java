/*
 * Shows the user's repeating lockouts in a list, lets them add and enable entries, and manages the
 * ads and in-app purchases that remove them. Lockouts are kept as one JSON array under the
 * "lockoutPeriods" preference. loadLockouts rereads that array and keeps the displayed subset in
 * place so the adapter's positions stay valid, and every change writes the whole array back. The
 * billing callbacks decide adsRemoved, store or clear an unlock code in preferences, and tell the
 * monitor service through sendMessageToService, which queues messages until the binding made in
 * onStart connects. A broadcast from the service saying that a lockout has started closes the
 * screen.
 */
package com.ralnora.lockmeout.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.adapters.LockoutAdapter;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.services.IabService;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.utils.Utils;
import com.ralnora.lockmeout.utils.PreferencesProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import billing.BillingManager;
import billing.ProductIds;

public class RepeatingLockoutsActivity extends DialogHostActivity {

    private LinearLayout rootLayout;
    private View snackbarLayout;

    /**
     * Every saved lockout of any type, as last read from preferences; this is the list written
     * back on each change.
     */
    private List<Lockout> lockouts;
    /**
     * The scheduled lockouts shown in the list. The adapter holds this same list object, so it is
     * changed in place rather than replaced.
     */
    private List<Lockout> repeatingLockouts;
    private RecyclerView lockoutList;
    private LockoutAdapter adapter;

    private PreferencesProvider.MultiProcessSharedPreferences prefsReader;
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor prefsEditor;

    private boolean monitorUsage;
    /**
     * Sends requested before the service connected; null when nothing is queued.
     */
    private List<Runnable> pendingMessages;
    private Messenger serviceMessenger = null;
    /**
     * Set when binding is requested, so onStop unbinds only after a bind; onStart binds only when
     * monitorUsage is true.
     */
    private boolean bound;

    private BillingManager billingManager;
    /**
     * Formatted price per product id, created on the first details response.
     */
    public HashMap<String, String> skuPrices;
    /**
     * Trial length per product id; only products with a trial get an entry, so a missing key means
     * no trial.
     */
    private HashMap<String, Integer> freeTrialDays;
    /**
     * Product details by product id, filled by the details callback; purchase ignores any id not
     * in it.
     */
    private final HashMap<String, ProductDetails> skuDetailsMap = new HashMap<>();
    /**
     * True only when a valid unlock code or a matching purchase is found and the checksum equals
     * 24; it hides the ads and the unlock menu item.
     */
    public boolean adsRemoved;

    private AdView adView;
    private AdRequest adRequest;
    private TextView removeAdsText;

    /**
     * Sum built in onCreate; the unlock state is honoured only when it equals 24.
     */
    private int checksum;

    private BroadcastReceiver lockoutStartedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onCreate");
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_daily_schedule);
        Toolbar toolbar = findViewById(R.id.toolbar_set_daily_schedule_activity);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.title_repeating_lockouts_activity));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The "index" extra carries a lockout UUID as a string. With it the list scrolls to that
        // lockout; without it a default lockout is added.
        Bundle bundle = getIntent().getExtras();
        String lockoutUUID = null;
        if (bundle != null)
            lockoutUUID = bundle.getString("index");

        prefsReader = new PreferencesProvider.MultiProcessSharedPreferences(getApplicationContext());
        prefsEditor = prefsReader.edit();

        // Defaults to true; when false the monitor service is never bound and no messages are sent
        // to it.
        monitorUsage = prefsReader.getBoolean("monitorUsage", true);

        rootLayout = findViewById(R.id.root_layout);
        lockoutList = findViewById(R.id.recyclerView_cardList);
        snackbarLayout = findViewById(R.id.snackbar_layout);

        adView = findViewById(R.id.adView);
        removeAdsText = findViewById(R.id.textView_remove_ads);

        ClickableSpan removeAdsClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showUpgradeDialog();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        Utils.setClickableText(removeAdsText, getString(R.string.textView_remove_ads), getString(R.string.button_remove_ads), removeAdsClick, false);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onAdLoaded");
                // The visibility check makes the reveal and its transition run only for the first
                // loaded ad.
                if (!adsRemoved && removeAdsText.getVisibility() != View.VISIBLE) {
                    TransitionManager.beginDelayedTransition(rootLayout);
                    adView.setVisibility(View.VISIBLE);
                    removeAdsText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onAdFailedToLoad - errorCode: " + errorCode);
            }

            @Override
            public void onAdOpened() {
                Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onAdOpened");
            }

            @Override
            public void onAdClosed() {
                Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
                Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onAdLeftApplication");
            }
        });

        // generate unlock checksum value
        checksum = 4;
        // The constants add to 16, so reaching 24 needs the four check results to sum to 8; any
        // other total keeps ads shown even with a valid code or purchase.
        checksum += Utils.firstIntegrityCheck(this);
        checksum += 12;
        checksum += Utils.secondIntegrityCheck(this);
        checksum += Utils.fourthIntegrityCheck(this);
        checksum += Utils.thirdIntegrityCheck(this);

        // The stored unlock code is read here so ads can be hidden before billing answers;
        // contains is tested first so a missing code is never verified.
        adsRemoved = prefsReader.contains("u") && IabService.verifyUnlockCode(this, prefsReader.getString("u", "")) && checksum == 24;
        updateAdVisibility();

        billingManager = new BillingManager(this, new BillingManager.BillingUpdatesListener() {

            @Override
            public void onBillingClientSetupFinished() {
                Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onBillingClientSetupFinished()");
                // Once setup finishes, purchases are queried first, then details for every in-app
                // and subscription id in one request.
                billingManager.queryPurchases();
                List<QueryProductDetailsParams.Product> inappProducts = new ArrayList<>();
                for (String sku : ProductIds.getProductIds(BillingClient.ProductType.INAPP))
                    inappProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build());
                List<QueryProductDetailsParams.Product> subsProducts = new ArrayList<>();
                for (String sku : ProductIds.getProductIds(BillingClient.ProductType.SUBS))
                    subsProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.SUBS).build());
                billingManager.queryProductDetails(inappProducts, subsProducts);
            }

            @Override
            public void onBillingError(int responseCode) {
                Utils.logError("LockMeOut.RepeatingLockoutsActivity", "onBillingError() responseCode: " + responseCode);
            }

            @Override
            public void onProductDetailsResponse(List<ProductDetails> skuDetailsList) {
                Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onProductDetailsResponse()");
                // Created lazily and merged into, so a later response updates prices without
                // dropping ids it does not include.
                if (skuPrices == null)
                    skuPrices = new HashMap<>();
                for (ProductDetails skuDetails : skuDetailsList) {
                    String sku = skuDetails.getProductId();
                    skuDetailsMap.put(sku, skuDetails);
                    // A subscription's price is its last pricing phase; a first phase that costs
                    // nothing is its free trial. In-app products have one price and no trial.
                    List<ProductDetails.PricingPhase> phases = skuDetails.getSubscriptionOfferDetails() == null ? null
                            : skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                    String price = phases == null ? skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()
                            : phases.get(phases.size() - 1).getFormattedPrice();
                    String freeTrialPeriod = phases != null && phases.get(0).getPriceAmountMicros() == 0 ? phases.get(0).getBillingPeriod() : "";
                    // Only the single character after the leading P is read. A free first phase
                    // with billing period "P7D" gives '7' and stores 7, and "P1W" gives 1 with the
                    // unit ignored. A paid first phase or an in-app product gives 0 and no entry.
                    int freeTrialPeriodInt = freeTrialPeriod.isEmpty() ? 0 : Character.getNumericValue(freeTrialPeriod.charAt(1));
                    skuPrices.put(sku, price);
                    if (freeTrialPeriodInt != 0) {
                        if (freeTrialDays == null)
                            freeTrialDays = new HashMap<>();
                        freeTrialDays.put(sku, freeTrialPeriodInt);
                    }
                    Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "SKU: " + sku + ", price: " + price + ", free trial period: " + freeTrialPeriodInt);
                }
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onPurchasesUpdated()");
                Purchase p = null;
                for (Purchase purchase : purchases) {
                    // Only the first product id of each purchase is checked; any of the four
                    // unlock ids counts, and p keeps the last one found.
                    String productId = purchase.getProducts().get(0);
                    if (productId.equals("buy_unlock")
                            || productId.equals("subscription_1_month_13032018")
                            || productId.equals("subscription_6_months_13032018")
                            || productId.equals("subscription_1_year_20181126")) {
                        Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "Found p: " + productId + ", oid: " + purchase.getOrderId());
                        p = purchase;
                    } else if (productId.equals("donate_one_dollar")
                            || productId.equals("donate_two_dollars")
                            || productId.equals("donate_five_dollars")
                            || productId.equals("donate_ten_dollars")
                            || productId.equals("buy_paid_exit_1")
                            || productId.equals("buy_paid_exit_2")
                            || productId.equals("buy_paid_exit_3")
                            || productId.equals("buy_paid_exit_4")
                            || productId.equals("buy_paid_exit_5")) {
                        Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "Found consumable: " + productId + ", oid: " + purchase.getOrderId() + ", consuming");
                        // The listed donation and paid-exit products are consumed as soon as they
                        // are seen, so they can be bought again; the result only reaches
                        // onConsumeFinished, which logs it.
                        billingManager.consumeAsync(purchase.getPurchaseToken());
                    }
                }
                // Recomputed from this purchase list alone, so a list with no unlock purchase
                // turns ads back on even if a code was stored earlier.
                adsRemoved = p != null && checksum == 24;
                final Bundle bundle = new Bundle();
                bundle.putBoolean("a_des_cuiat", adsRemoved);
                if (adsRemoved) {
                    // A new unlock code and the time it was saved are stored, and the service is
                    // told through message 8 with the flag under "a_des_cuiat".
                    String sig = IabService.getUnlockCode(RepeatingLockoutsActivity.this);
                    prefsEditor.putString("u", sig);
                    prefsEditor.putLong("l", System.currentTimeMillis());
                    prefsEditor.apply();
                    if (monitorUsage) {
                        sendMessageToService(8, bundle);
                    }
                }
                // A stored code is removed when no unlock purchase was found now, or when
                // isUnlockExpired reports its saved time as expired; the service is then told the
                // unlock is off.
                if (prefsReader.contains("u") && (!adsRemoved || IabService.isUnlockExpired(prefsReader.getLong("l", 0L)))) {
                    adsRemoved = false;
                    prefsEditor.remove("l");
                    prefsEditor.remove("u");
                    prefsEditor.apply();
                    if (monitorUsage) {
                        final Bundle bundle2 = new Bundle();
                        bundle2.putBoolean("a_des_cuiat", false);
                        sendMessageToService(8, bundle2);
                    }
                }
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the unlock item
                // follows the new state.
                updateAdVisibility();
                invalidateOptionsMenu();
            }

            @Override
            public void onConsumeFinished(String sku, int responseCode) {
                Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onConsumeFinished()");
            }
        });

        lockoutStartedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("com.ralnora.lockmeout.INTENT_LOCKOUT_STARTED")) {
                    Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "Receiving intent from service that lockout has started, finishing!");
                    // From Lollipop on, finishAndRemoveTask also removes the task from the recent
                    // apps list; older versions only finish.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        finishAndRemoveTask();
                    else
                        finish();
                }
            }
        };

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(lockoutStartedReceiver, new IntentFilter("com.ralnora.lockmeout.INTENT_LOCKOUT_STARTED"));

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        lockoutList.setLayoutManager(llm);
        loadLockouts();
        // Orders by start hour, then start minute: 9:30 sorts before 10:05, and 9:05 before 9:30.
        // Days and end times do not affect the order.
        Collections.sort(repeatingLockouts, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                return compareLockouts((Lockout) lhs, (Lockout) rhs);
            }

            private int compareLockouts(Lockout lhs, Lockout rhs) {
                int hourResult = Integer.valueOf(lhs.getStartHour()).compareTo(rhs.getStartHour());
                if (hourResult == 0) {
                    return Integer.valueOf(lhs.getStartMinute()).compareTo(rhs.getStartMinute());
                } else {
                    return hourResult;
                }
            }
        });
        // The adapter keeps this same list object, which is why later updates change
        // repeatingLockouts rather than assigning a new list.
        adapter = new LockoutAdapter(this, lockoutList, snackbarLayout, repeatingLockouts);
        lockoutList.setAdapter(adapter);

        // The first matching UUID wins and the early return ends onCreate; an unmatched UUID
        // leaves the list as it is.
        if (lockoutUUID != null) {
            for (Lockout lockout : repeatingLockouts) {
                if (lockout.getUUID().toString().equals(lockoutUUID)) {
                    int lockoutIndex = repeatingLockouts.indexOf(lockout);
                    lockoutList.scrollToPosition(lockoutIndex);
                    return;
                }
            }
        } else {
            // Opening the screen without the extra adds a new default lockout each time. This must
            // run after the adapter exists, because addDefaultLockout notifies it.
            addDefaultLockout();
        }
    }

    private void updateAdVisibility() {
        // Once ads are removed the ad view is destroyed and kept gone.
        if (adsRemoved) {
            adView.setVisibility(View.GONE);
            removeAdsText.setVisibility(View.GONE);
            adView.destroy();
        } else if (adView.getVisibility() == View.GONE) {
            adView.loadAd(adRequest);
        }
    }

    private void addDefaultLockout() {
        // All seven weekdays are set as repeat days.
        List<Integer> daysOfWeekToRepeat = new ArrayList<>();
        daysOfWeekToRepeat.add(Calendar.MONDAY);
        daysOfWeekToRepeat.add(Calendar.TUESDAY);
        daysOfWeekToRepeat.add(Calendar.WEDNESDAY);
        daysOfWeekToRepeat.add(Calendar.THURSDAY);
        daysOfWeekToRepeat.add(Calendar.FRIDAY);
        daysOfWeekToRepeat.add(Calendar.SATURDAY);
        daysOfWeekToRepeat.add(Calendar.SUNDAY);
        Lockout newLockout = new Lockout(4,
                2,
                null,
                null,
                false,
                9,
                0,
                17,
                0,
                false,
                false);
        newLockout.setDaysOfWeekToRepeat(daysOfWeekToRepeat);
        // Reloading first means the append and the save work on the latest stored array, so
        // entries written elsewhere are kept.
        loadLockouts();
        lockouts.add(newLockout);
        prefsEditor.putString("lockoutPeriods", new Gson().toJsonTree(lockouts).toString()).apply();
        // The new lockout is appended to the shown list without re-sorting, so it sits at the end,
        // which is where the list scrolls.
        repeatingLockouts.add(newLockout);
        adapter.notifyItemInserted(repeatingLockouts.indexOf(newLockout));
        lockoutList.scrollToPosition(repeatingLockouts.size() - 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onDestroy");
        if (billingManager != null)
            billingManager.destroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(lockoutStartedReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onStart");
        // Purchases are queried again on every return to the foreground, but only once the client
        // reports OK; the first query comes from onBillingClientSetupFinished.
        if (billingManager != null && billingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK)
            billingManager.queryPurchases();
        if (monitorUsage)
            bindMonitorService();
    }

    @Override
    protected void onStop() {
        Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onStop");
        // Binding lasts from onStart to onStop; unbindMonitorService does nothing if nothing was
        // bound.
        unbindMonitorService();
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When the activity is closing, the reverse slide is used to match the entry animation.
        if (isFinishing()) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    // Connection to the monitor service, used to send it messages
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onServiceConnected()");
            // Queued sends are replayed in order once the messenger exists, then the queue is
            // cleared.
            serviceMessenger = new Messenger(service);

            if (pendingMessages != null) {
                for (Runnable runnable : pendingMessages) {
                    runnable.run();
                }
                pendingMessages = null;
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "onServiceDisconnected()");
            serviceMessenger = null;
            // Queued sends are dropped on disconnect rather than kept for a later reconnect.
            pendingMessages = null;
        }
    };

    private void bindMonitorService() {
        Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "Binding monitor service");
        Intent intent = new Intent(getApplicationContext(), MonitorService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    private void unbindMonitorService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Sends message what, with optional data, at once if connected. Otherwise it queues a runnable
     * that repeats this call after connection. Send errors are logged, and the message is not
     * retried.
     */
    public void sendMessageToService(final int what, final Bundle data) {
        if (serviceMessenger != null) {
            Utils.logDebug("LockMeOut.RepeatingLockoutsActivity", "Sending message " + what);
            Message msg = Message.obtain(null, what);
            if (data != null)
                msg.setData(data);
            try {
                serviceMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logError("LockMeOut.RepeatingLockoutsActivity", "Error: " + e.getMessage());
            }
        } else {
            Utils.logWarning("LockMeOut.RepeatingLockoutsActivity", "monitorServiceMessenger still null! Adding message to list");
            if (pendingMessages == null)
                pendingMessages = new ArrayList<>();

            // Sent once the service is connected
            pendingMessages.add(new Runnable() {
                @Override
                public void run() {
                    // Checked again at run time; if the messenger is null by then, the message is
                    // dropped.
                    if (serviceMessenger != null)
                        sendMessageToService(what, data);
                }
            });
        }
    }

    public void purchase(String sku) {
        // Does nothing if billing is not ready or the sku's details have not arrived.
        if (billingManager != null && billingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsMap.containsKey(sku)) {
            // Any id not in the in-app list is treated as a subscription. Subscriptions need the
            // offer token of their first offer, the same offer whose phases set the shown price.
            String skuType = ProductIds.getProductIds(BillingClient.ProductType.INAPP).contains(sku) ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
            BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetailsMap.get(sku));
            if (skuType.equals(BillingClient.ProductType.SUBS))
                params.setOfferToken(skuDetailsMap.get(sku).getSubscriptionOfferDetails().get(0).getOfferToken());
            billingManager.initiatePurchaseFlow(Collections.singletonList(params.build()));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem unlockItem = menu.findItem(R.id.action_unlock);
        // Hidden once ads are removed; invalidateOptionsMenu after a purchase update refreshes it.
        unlockItem.setVisible(!adsRemoved);
        return super.onPrepareOptionsMenu(menu);
    }

    public void enableLockout(int position) {
        // Reloads so the change applies to the freshest stored objects. The position indexes
        // repeatingLockouts, whose order loadLockouts keeps.
        loadLockouts();
        Lockout lockout = repeatingLockouts.get(position);
        lockout.setEnabled(true);
        // A start time that has already passed gets fresh start and end times before scheduling.
        if (lockout.getStartTime() <= System.currentTimeMillis())
            lockout.generateFreshStartAndEndTimes(false);
        Utils.scheduleLockout(this, lockout);
        Utils.showLockoutSnackbar(this, snackbarLayout, lockout);
        // Remove then add replaces the stored entry equal to this one and puts it last in the
        // saved array, before the whole array is written back.
        lockouts.remove(lockout);
        lockouts.add(lockout);
        prefsEditor.putString("lockoutPeriods", new Gson().toJsonTree(lockouts).toString()).apply();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_repeating_lockouts_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_lockout) {
            addDefaultLockout();
            return true;
        } else if (id == R.id.action_unlock) {
            showUpgradeDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void loadLockouts() {
        // With no saved value the default is an empty string, for which Gson returns null, hence
        // the fallback to an empty list.
        lockouts = new Gson().fromJson(prefsReader.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() {
        }.getType());
        if (lockouts == null) {
            lockouts = new ArrayList<>();
        }
        // The first call builds the shown list from TYPE_SCHEDULED entries; later calls keep its
        // order and size.
        if (repeatingLockouts == null) {
            repeatingLockouts = new ArrayList<>();
            for (Lockout lockout : lockouts) {
                if (lockout.getType() == Lockout.TYPE_SCHEDULED)
                    repeatingLockouts.add(lockout);
            }
        } else {
            // Each stored lockout already shown replaces its equal at the same index, so the list
            // holds the freshly parsed objects while adapter positions stay the same. Stored
            // lockouts that are not shown are left out. This branch calls the adapter, so it must
            // run only after onCreate has set it.
            for (Lockout lockout : lockouts) {
                if (repeatingLockouts.contains(lockout)) {
                    int lockoutIndex = repeatingLockouts.indexOf(lockout);
                    repeatingLockouts.remove(lockout);
                    repeatingLockouts.add(lockoutIndex, lockout);
                } else {
                    repeatingLockouts.remove(lockout);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void showUpgradeDialog() {
        String DIALOG_TAG = "LockMeOut.UpgradeDialog";
        // The tag check keeps a second tap from stacking dialogs. Until the details of all three
        // plans have arrived, the dialog says that billing is not available.
        if (getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) == null) {
            // The dialog gets a copy of the product details received so far.
            Utils.showProductDialog(this, this, new ArrayList<>(skuDetailsMap.values()));
        } else {
            Utils.logWarning("LockMeOut.RepeatingLockoutsActivity", DIALOG_TAG + " already being shown!");
        }
    }
}
