// Stand-in for ONE store IAP's ConsumeListener: receives the result of PurchaseClient.consumeAsync.
package com.gaa.sdk.iap;

public interface ConsumeListener {
    void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
}
