// Stand-in for ONE store IAP's PurchaseClientStateListener: told when PurchaseClient.startConnection has finished.
package com.gaa.sdk.iap;

public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult iapResult);
}
