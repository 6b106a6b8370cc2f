// Stand-in for Samsung IAP's ProductVo: an item's details from IapHelper.getProductsDetails.
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo extends BaseVo {
    public ProductVo(String itemId, String currencyCode, Double itemPrice) {
        super(itemId, currencyCode, itemPrice);
    }
}
