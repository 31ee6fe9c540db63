// Stand-in for the Play Billing library (com.android.billingclient), which is not served here.
// It answers unpaid: see BillingClient.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A product as Play describes it, read from its JSON like the real class. The stand-in makes none. */
public final class ProductDetails {

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject json;

        OneTimePurchaseOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getOfferToken() {
            return json.optString("offerIdToken");
        }

        /**
         * Builds a new PricingPhases on each call, where the real class returns the one it parsed
         * when the offer was made.
         */
        public PricingPhases getPricingPhases() {
            return new PricingPhases(json.optJSONArray("pricingPhases"));
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases(JSONArray phases) {
            for (int i = 0; phases != null && i < phases.length(); i++)
                pricingPhaseList.add(new PricingPhase(phases.optJSONObject(i)));
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final JSONObject json;

        PricingPhase(JSONObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getBillingPeriod() {
            return json.optString("billingPeriod");
        }
    }

    private final String jsonString;
    private final JSONObject json;

    ProductDetails(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        // Only parses the JSON; the real constructor also rejects details whose productId is
        // empty, throwing IllegalArgumentException.
        json = new JSONObject(jsonString);
    }

    /** Details with the same JSON are equal, as in the real class. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ProductDetails && jsonString.equals(((ProductDetails) o).jsonString);
    }

    @Override
    public int hashCode() {
        return jsonString.hashCode();
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null)
            return null;
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++)
            list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        return list;
    }
}
