// Stand-in for Samsung IAP's BaseVo: an item's id, currency and price.
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Keeps only id, currency code and price; Samsung IAP's BaseVo carries more item fields.
 */
public class BaseVo {
    private final String itemId;
    private final String currencyCode;
    private final Double itemPrice;

    public BaseVo(String itemId, String currencyCode, Double itemPrice) {
        this.itemId = itemId;
        this.currencyCode = currencyCode;
        this.itemPrice = itemPrice;
    }

    public String getItemId() {
        return itemId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Double getItemPrice() {
        return itemPrice;
    }
}
