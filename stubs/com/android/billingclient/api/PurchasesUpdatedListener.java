// Stand-in for the Play Billing library (com.android.billingclient), which is not served here.
// It answers unpaid: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
