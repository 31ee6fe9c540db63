/*
 * Wraps one BillingClient whose connection the constructor starts. The setup answer is kept in
 * billingClientResponseCode and leads to either onBillingClientSetupFinished or onBillingError.
 * Queries, consumption and the purchase flow all answer through the same BillingUpdatesListener,
 * so callers act on results in its callbacks, not on return values. Product details merge parallel
 * queries through shared counters. Owned purchases chain an in-app query into a subscription
 * query. destroy ends the connection.
 */
package billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's wrapper over the Play Billing client. It connects when made and reports to one
 * listener. In-app products and subscriptions are queried apart (one product type per query) and
 * reported together, for product details and for owned purchases alike; any non-OK answer is
 * reported as onBillingError instead. Purchases from a purchase flow go to onPurchasesUpdated too.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * The queries, consumption and the purchase flow answer through these callbacks;
     * acknowledgePurchase only logs.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onProductDetailsResponse(List<ProductDetails> productDetails);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onConsumeFinished(String purchaseToken, int responseCode);

        void onBillingError(int responseCode);
    }

    private static final String TAG = "LockMeOut.BillingManager";
    private final Context context;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;
    /**
     * It starts as SERVICE_DISCONNECTED, so a read made before setup answers does not look
     * connected.
     */
    private int billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

    public BillingManager(Context context, BillingUpdatesListener listener) {
        this.context = context;
        this.listener = listener;
        // The manager is its own PurchasesUpdatedListener, so purchase-flow results come back to
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Utils.logDebug(TAG, "onBillingSetupFinished() responseCode: " + billingResult.getResponseCode());
                billingClientResponseCode = billingResult.getResponseCode();
                if (billingClientResponseCode == BillingClient.BillingResponseCode.OK)
                    listener.onBillingClientSetupFinished();
                else
                    listener.onBillingError(billingClientResponseCode);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Utils.logWarning(TAG, "onBillingServiceDisconnected()");
                // Only the stored code changes here; the listener is not told of the
                // disconnection.
                billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
            }
        });
    }

    /** The setup answer, BillingClient.BillingResponseCode.OK (0) once connected. */
    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    /** Either list may be null or empty; the other is still queried. */
    public void queryProductDetails(List<QueryProductDetailsParams.Product> inappProducts,
                                    List<QueryProductDetailsParams.Product> subsProducts) {
        // Each non-empty list becomes one query, because a query carries a single product type.
        List<List<QueryProductDetailsParams.Product>> queries = new ArrayList<>();
        if (inappProducts != null && !inappProducts.isEmpty())
            queries.add(inappProducts);
        if (subsProducts != null && !subsProducts.isEmpty())
            queries.add(subsProducts);

        List<ProductDetails> found = new ArrayList<>();
        // Single-element arrays let the lambdas change these values, since captured locals must be
        // effectively final. unanswered starts at the number of queries, for example 2 when both
        // lists hold products.
        int[] unanswered = {queries.size()};
        int[] errorCode = {BillingClient.BillingResponseCode.OK};
        for (List<QueryProductDetailsParams.Product> products : queries) {
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                    (billingResult, productDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            found.addAll(productDetailsList);
                        else
                            errorCode[0] = billingResult.getResponseCode();
                        // The last answer reports. With two queries, the first answer takes the
                        // count from 2 to 1 and returns, and the second takes it to 0 and reports.
                        // If both lists are empty, no query runs and the listener is never called.
                        if (--unanswered[0] > 0)
                            return;
                        if (errorCode[0] == BillingClient.BillingResponseCode.OK)
                            listener.onProductDetailsResponse(found);
                        else
                            listener.onBillingError(errorCode[0]);
                    });
        }
    }

    /** The owned in-app purchases, then the subscriptions, reported in one list. */
    public void queryPurchases() {
        // The subscription query starts only after the in-app query answers OK. A failed in-app
        // query reports its code, and subscriptions are then not queried.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (inappResult, inappPurchases) -> {
                    if (inappResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        listener.onBillingError(inappResult.getResponseCode());
                        return;
                    }
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (subsResult, subsPurchases) -> {
                                if (subsResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    listener.onBillingError(subsResult.getResponseCode());
                                    return;
                                }
                                // In-app purchases come first in the combined list, followed by
                                // subscriptions.
                                List<Purchase> purchases = new ArrayList<>(inappPurchases);
                                purchases.addAll(subsPurchases);
                                listener.onPurchasesUpdated(purchases);
                            });
                });
    }

    public void acknowledgePurchase(String purchaseToken) {
        // The result is only logged; the listener hears nothing, whether the acknowledgement
        // succeeds or fails.
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                billingResult -> Utils.logDebug(TAG, "onAcknowledgePurchaseResponse() responseCode: "
                        + billingResult.getResponseCode() + " " + billingResult.getDebugMessage()));
    }

    public void consumeAsync(String purchaseToken) {
        // The token from the response is what reaches onConsumeFinished, so the caller can match
        // it to the purchase it consumed.
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                (billingResult, token) -> listener.onConsumeFinished(token, billingResult.getResponseCode()));
    }

    /** Needs an Activity context. The flow's end arrives through onPurchasesUpdated below. */
    public void initiatePurchaseFlow(List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList) {
        // The cast throws ClassCastException when the manager was built with a context that is not
        // an Activity. The launch result is only logged.
        BillingResult billingResult = billingClient.launchBillingFlow((Activity) context,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build());
        Utils.logDebug(TAG, "launchBillingFlow() responseCode: " + billingResult.getResponseCode());
    }

    /** From the client, at the end of a purchase flow: the purchases made, or the flow's non-OK code. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK result with a null list also goes to onBillingError, with code OK (0). A flow the
        // user cancels arrives as onBillingError with USER_CANCELED.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            listener.onPurchasesUpdated(purchases);
        else
            listener.onBillingError(billingResult.getResponseCode());
    }

    public void destroy() {
        // Ends the connection the constructor started. Nothing in this class starts it again, so
        // the manager cannot be used after this.
        billingClient.endConnection();
    }
}
