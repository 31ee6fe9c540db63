/*
 * Sends IabService message 45 through its bound Messenger and collects the data of its reply
 * messages 24, reading "onlineCSuccessful" and "a_des_cuiat". Without a shadow, the billing
 * library's own behaviour under Robolectric answers the queries. With PaidPlay, purchase queries
 * return the test's purchases synchronously and product details arrive later on the main looper.
 * PaidPlay also counts acknowledgements. askIabService idles the looper once, so the reply must be
 * produced by work that has already been posted.
 */
package com.ralnora.lockmeout.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IabServiceTest {

    /**
     * Test-side Play that owns the given purchases (answered at once, as from Play's local cache),
     * describes the given products after that, and counts acknowledgements; tests without it get
     * the stand-in's own unpaid answers.
     */
    @Implements(BillingClient.class)
    public static class PaidPlay {
        public static List<Purchase> owned = new ArrayList<>();
        public static List<ProductDetails> details;
        /**
         * Not cleared by reset(), so a test that counts acknowledgements sets it to 0 itself.
         */
        static int acknowledged;

        @Resetter
        public static void reset() {
            owned = new ArrayList<>();
            details = null;
        }

        @Implementation
        protected void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            List<ProductDetails> answer = details;
            // The answer is captured before posting and delivered on the next idle, after the
            // synchronous purchases answers. A null details list becomes ITEM_UNAVAILABLE with an
            // empty list; otherwise the response code is OK.
            new Handler(Looper.getMainLooper()).post(() -> listener.onProductDetailsResponse(BillingResult.newBuilder().setResponseCode(answer == null
                    ? BillingClient.BillingResponseCode.ITEM_UNAVAILABLE : BillingClient.BillingResponseCode.OK).build(), answer == null ? new ArrayList<>() : answer));
        }

        @Implementation
        protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            // All owned purchases go with the first (in-app) query; the subscriptions query gets none.
            List<Purchase> answer = owned;
            // Emptying owned leaves the second query with an empty list.
            owned = new ArrayList<>();
            listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), answer);
        }

        @Implementation
        protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // Only counts; the listener is not called, so IabService gets no acknowledgement
            // result.
            acknowledged++;
        }
    }

    /**
     * Each reply's Bundle is copied, because the Message and its data are recycled after
     * handleMessage returns.
     */
    private final List<Bundle> replies = new ArrayList<>();

    private void askIabService() throws Exception {
        // setupService runs onCreate, then onBind gives the binder that the Messenger wraps.
        IabService service = Robolectric.setupService(IabService.class);
        Message msg = Message.obtain(null, 45);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                if (reply.what == 24)
                    replies.add(new Bundle(reply.getData()));
            }
        });
        new Messenger(service.onBind(new Intent(RuntimeEnvironment.getApplication(), IabService.class))).send(msg);
        // Runs everything already posted to the main looper, including the posted product details
        // answer, so the reply arrives before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Purchase purchase(String productId, boolean acknowledged) throws Exception {
        // Builds the purchase from JSON carrying productId, a purchaseToken made from the id, and
        // the acknowledged flag.
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + productId
                + "\",\"acknowledged\":" + acknowledged + "}", "");
    }

    @Test
    public void standInAnswersNotOnlineAndNotUnlocked() throws Exception {
        askIabService();

        // Exactly one reply 24 is sent for one request.
        assertEquals(1, replies.size());
        assertFalse(replies.get(0).getBoolean("onlineCSuccessful"));
        assertFalse(replies.get(0).getBoolean("a_des_cuiat"));
    }

    @Test
    @Config(shadows = PaidPlay.class, instrumentedPackages = "com.android.billingclient.api")
    public void unacknowledgedUnlockPurchaseIsAcknowledgedAndUnlocks() throws Exception {
        PaidPlay.owned = new ArrayList<>(Arrays.asList(purchase("buy_unlock", false)));
        PaidPlay.acknowledged = 0;
        askIabService();

        // The purchase arrives unacknowledged, so IabService acknowledges it once and reports
        // "a_des_cuiat" true.
        assertEquals(1, PaidPlay.acknowledged);
        assertTrue(replies.get(0).getBoolean("a_des_cuiat"));
    }

    @Test
    @Config(shadows = PaidPlay.class, instrumentedPackages = "com.android.billingclient.api")
    public void cCheckPurchaseRevokesUnlockPurchase() throws Exception {
        // Both purchases come back from the same query; owning "c_check" turns "a_des_cuiat" false
        // even though "buy_unlock" is owned and acknowledged.
        PaidPlay.owned = new ArrayList<>(Arrays.asList(purchase("buy_unlock", true), purchase("c_check", true)));
        askIabService();

        assertFalse(replies.get(0).getBoolean("a_des_cuiat"));
    }
}
