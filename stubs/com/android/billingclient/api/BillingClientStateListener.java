// Stand-in for Google Play Billing's BillingClientStateListener: told when BillingClient.startConnection has finished.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    /**
     * This stub never calls this, whereas Play Billing does when the service connection drops.
     */
    void onBillingServiceDisconnected();
}
