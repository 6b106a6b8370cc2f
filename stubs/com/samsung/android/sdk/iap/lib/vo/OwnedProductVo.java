// Stand-in for Samsung IAP's OwnedProductVo: an owned, not yet consumed item from IapHelper.getOwnedList.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends BaseVo {
    private final PurchaseVo purchase;

    public OwnedProductVo(PurchaseVo purchase) {
        super(purchase.getItemId(), purchase.getCurrencyCode(), purchase.getItemPrice());
        this.purchase = purchase;
    }

    public String getPassThroughParam() {
        return purchase.getPassThroughParam();
    }

    public String getPaymentId() {
        return purchase.getPaymentId();
    }

    public String getPurchaseId() {
        return purchase.getPurchaseId();
    }

    public String getPurchaseDate() {
        return purchase.getPurchaseDate();
    }

    /**
     * Always true in this stub; Samsung IAP reports each owned item's own consumable flag.
     */
    public boolean getIsConsumable() {
        return true;
    }
}
