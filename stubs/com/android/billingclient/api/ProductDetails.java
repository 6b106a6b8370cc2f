// Stand-in for Google Play Billing's ProductDetails: a product of the stand-in store, priced in USD from its id (0.99 to 19.99).
package com.android.billingclient.api;

import java.util.Locale;

public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offerDetails;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        // Play Billing takes prices from the Play Console; here they come from the id's hash, so a
        // remainder of 3 gives 99 + 300 = 399 cents, shown as $3.99.
        this.offerDetails = BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails(99 + 100 * Math.floorMod(productId.hashCode(), 20)) : null;
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offerDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long cents;

        OneTimePurchaseOfferDetails(long cents) {
            this.cents = cents;
        }

        public String getPriceCurrencyCode() {
            return "USD";
        }

        public String getFormattedPrice() {
            return String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
        }

        public long getPriceAmountMicros() {
            return cents * 10000L;
        }
    }
}
