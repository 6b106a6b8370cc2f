// Stand-in for ONE store IAP's PurchasesUpdatedListener: receives the outcome of PurchaseClient.launchPurchaseFlow.
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> purchases);
}
