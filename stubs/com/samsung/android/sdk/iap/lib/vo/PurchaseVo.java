// Stand-in for Samsung IAP's PurchaseVo: a paid item from IapHelper.startPayment, with its pass-through param and generated ids.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo extends BaseVo {
    private final String passThroughParam;
    private final String paymentId;
    private final String purchaseId;
    private final String purchaseDate;

    public PurchaseVo(String itemId, String currencyCode, Double itemPrice, String passThroughParam, String paymentId, String purchaseId, String purchaseDate) {
        super(itemId, currencyCode, itemPrice);
        this.passThroughParam = passThroughParam;
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
        this.purchaseDate = purchaseDate;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }
}
