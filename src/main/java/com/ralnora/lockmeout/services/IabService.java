/*
 * Answers billing-state requests from bound clients and derives a per-installation unlock code. A
 * client sends message code 45 with a replyTo Messenger; startCheck records it and, unless a check
 * is running, builds a BillingManager whose setup callback queries product details and purchases.
 * The product-details and purchase callbacks share the checked flag so that the result, message
 * code 24, goes out once both have arrived, and sendResult clears checking so the next request
 * starts a new check. getUnlockCode, verifyUnlockCode and isUnlockExpired are static and use none
 * of this state.
 */
package com.ralnora.lockmeout.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.ralnora.lockmeout.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import billing.BillingManager;
import billing.ProductIds;

public class IabService extends Service
{

    /**
     * Every Messenger that asked for a check; each gets the result of the current check, and the
     * list is only emptied in onDestroy.
     */
    private final List<Messenger> clients = new ArrayList<>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 45:
                    startCheck(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    });

    private BillingManager billingClient;
    private List productDetails;
    private Purchase purchase;
    /**
     * Set once purchases have been processed; tells onProductDetailsResponse that it arrived
     * second and must send the result.
     */
    private boolean checked;

    /**
     * Keeps a second BillingManager from being started while a check is pending; only sendResult
     * clears it.
     */
    private boolean checking;

    private void sendResult()
    {
        Utils.logDebug("LockMeOut.IabService","send_Result()");

        checking = false;

        Bundle bundle = new Bundle();
        // "onlineCSuccessful" is true when at least one product's details came back; "a_des_cuiat"
        // is true when onPurchasesUpdated kept an unlock purchase.
        bundle.putBoolean("onlineCSuccessful", !productDetails.isEmpty());
        bundle.putBoolean("a_des_cuiat", purchase != null);

        Message msg = Message.obtain(null, 24);
        msg.setData(bundle);
        // A client whose send throws is logged and skipped, so the rest still receive the result.
        for (Messenger messenger : clients)
        {
            if (messenger != null)
            {
                try
                {
                    messenger.send(msg);
                }
                catch (Exception e)
                {
                    Utils.logError("LockMeOut.IabService","Error: " + e.getMessage());
                }
            }
        }
    }

    public void startCheck(Messenger messenger)
    {
        // Added even when busy, so a late caller still receives the result of the check already
        // under way.
        clients.add(messenger);

        if (!checking)
        {
            Utils.logDebug("LockMeOut.IabService","Checking!");
            checking = true;
            // Resetting these before the new check keeps an old purchase or old details out of
            // this result.
            purchase = null;
            checked = false;

            if (productDetails == null)
                productDetails = new ArrayList<>();
            else
                productDetails.clear();

            billingClient = new BillingManager(IabService.this, new BillingManager.BillingUpdatesListener()
            {
                @Override
                public void onProductDetailsResponse(List list)
                {
                    Utils.logDebug("LockMeOut.IabService", "onProductDetailsResponse()");

                    productDetails.addAll(list);

                    // Purchases already processed means this is the second response; if the
                    // details list is empty, the result reports onlineCSuccessful as false.
                    if (checked)
                        sendResult();
                }

                @Override
                public void onPurchasesUpdated(List<Purchase> list)
                {
                    Utils.logDebug("LockMeOut.IabService", "onPurchasesUpdated()");

                    boolean flag = false;

                    for (Purchase p : list)
                    {
                        String productId = p.getProducts().get(0);

                        Utils.logDebug("LockMeOut.IabService", "Found p: " + productId);


                        if (Arrays.asList(ProductIds.UNLOCK_PRODUCT_IDS).contains(productId))
                        {
                            Utils.logDebug("LockMeOut.IabService", "Found produs " + productId);
                            purchase = p;
                            // Unlock purchases not yet acknowledged are acknowledged here; the
                            // purchase is kept as the result either way.
                            if (!p.isAcknowledged())
                            {
                                billingClient.acknowledgePurchase(p.getPurchaseToken());
                            }
                        }
                        else if (productId.equals("c_check"))
                        {
                            flag = true;
                        }
                    }

                    // A "c_check" purchase clears any purchase found above
                    if (flag)
                    {
                        purchase = null;
                    }


                    // Sends now only if details are already in; otherwise checked lets
                    // onProductDetailsResponse send once they arrive. Example: details first, then
                    // purchases, sends from here; purchases first sends from
                    // onProductDetailsResponse.
                    if (!productDetails.isEmpty())
                        sendResult();

                    checked = true;
                }

                @Override
                public void onBillingError(int responseCode)
                {
                    Utils.logError("LockMeOut.IabService","onBillingError() responseCode: " + responseCode);

                    // Reports whatever has been collected so far and ends the check, so waiting
                    // clients still get an answer.
                    sendResult();
                }

                @Override
                public void onConsumeFinished(String purchase_token, int responseCode)
                {
                    Utils.logDebug("LockMeOut.IabService","onConsumeFinished()");
                }

                @Override
                public void onBillingClientSetupFinished()
                {
                    Utils.logDebug("LockMeOut.IabService","onBillingClientSetupFinished()");

                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder();

                    // One builder is reused; the product id and type are set anew before each
                    // build.
                    for (String id : ProductIds.getProductIds("inapp"))
                    {
                        builder.setProductId(id);
                        builder.setProductType(BillingClient.ProductType.INAPP);
                        productList.add(builder.build());
                    }

                    List<QueryProductDetailsParams.Product> subscriptionList = new ArrayList<>();
                    for (String id : ProductIds.getProductIds("subs"))
                    {
                        builder.setProductId(id);
                        builder.setProductType(BillingClient.ProductType.SUBS);
                        subscriptionList.add(builder.build());
                    }

                    billingClient.queryProductDetails(productList, subscriptionList);

                    // Both queries start only after setup; the checked flag handles their
                    // responses in either order.
                    billingClient.queryPurchases();
                }
            });
        }
        else
        {
            Utils.logWarning("LockMeOut.IabService","iabService already busy checking!");
        }
    }


    /**
     * The unlock code of this installation: SHA-256 over the package name, the first install time,
     * ANDROID_ID and the signing certificates, in hex. Null when the package or its certificates
     * cannot be read, so no code can be verified then.
     */
    public static String getUnlockCode(Context context)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0)
                return null;

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Joined as package|installTime|androidId, so a reinstall changes firstInstallTime and
            // with it the code.
            digest.update((info.packageName + "|" + info.firstInstallTime + "|"
                    + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .getBytes(StandardCharsets.UTF_8));
            for (Signature signature : info.signatures)
                digest.update(signature.toByteArray());

            StringBuilder code = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, e.g. 0x0a gives "0a", so the
            // 32-byte SHA-256 yields a 64-character code.
            for (byte b : digest.digest())
                code.append(String.format("%02x", b));
            return code.toString();
        }
        catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e)
        {
            Utils.logError("LockMeOut.IabService", "getUnlockCode() error: " + e.getMessage());
            return null;
        }
    }

    /**
     * True only for the code getUnlockCode makes for this installation.
     */
    public static boolean verifyUnlockCode(Context context, String code)
    {
        String unlockCode = getUnlockCode(context);
        // A null code from getUnlockCode never matches, even when the given code is null too.
        return unlockCode != null && unlockCode.equals(code);
    }

    /**
     * The stored "l" is the time of the last successful online confirmation; like
     * DetectionAccessibilityService's isLicenseStale, more than one day ago is too old.
     */
    public static boolean isUnlockExpired(long l)
    {
        // Strictly greater: l exactly 86400000 ms ago still counts as fresh, while l = 0 is
        // expired.
        return System.currentTimeMillis() - l > 86400000L;
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        Utils.logDebug("LockMeOut.IabService", "onBind()");

        return messenger.getBinder();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If the system kills the service, it is restarted and the last intent is delivered again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy()
    {
        Utils.logDebug("LockMeOut.IabService", "onDestroy");

        // Drops all client references and releases the billing connection of the last check.
        clients.clear();

        if (billingClient != null)
            billingClient.destroy();
    }

}
