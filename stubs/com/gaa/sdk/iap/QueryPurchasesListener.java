// Stand-in for ONE store IAP's QueryPurchasesListener: receives the owned purchases from PurchaseClient.queryPurchasesAsync.
package com.gaa.sdk.iap;

import java.util.List;

public interface QueryPurchasesListener {
    void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchases);
}
