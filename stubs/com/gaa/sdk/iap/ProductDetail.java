// Stand-in for ONE store IAP's ProductDetail: a product of the stand-in store, priced in KRW from its id (1100 to 22000).
package com.gaa.sdk.iap;

public final class ProductDetail {
    private final long won;

    ProductDetail(String productId) {
        this.won = 1100L * (1 + Math.floorMod(productId.hashCode(), 20));
    }

    public String getPriceCurrencyCode() {
        return "KRW";
    }

    public String getPrice() {
        return String.valueOf(won);
    }

    public String getPriceAmountMicros() {
        return String.valueOf(won * 1000000L);
    }
}
