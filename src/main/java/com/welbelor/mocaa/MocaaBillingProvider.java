/*
 * Abstract base for store-specific billing back ends. A subclass must name its store type and
 * implement initialize and purchaseItem. Consumption, unconsumed-item queries, refunds and the
 * Activity lifecycle hooks default to empty methods, so a store can override only what it
 * supports.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

public abstract class MocaaBillingProvider {
    public abstract String getStoreType();

    public abstract void initialize(final Activity activity, final MocaaListener.StoreListener listener);

    public abstract void purchaseItem(final Activity activity, final String productId, final String transactionId, final String developerPayload, final MocaaListener.BillingListener listener);

    /**
     * These default bodies never call their listener, so a caller that waits on one gets no result
     * from a provider that doesn't override it.
     */
    public void forceConsumeAllItems(final Activity activity, final MocaaListener.ForceConsumeAllProductsListener listener) {}

    public void consumedItem(final Activity activity, final MocaaBillingResult billingResult, final MocaaListener.BillingListener listener) {}

    public void unconsumedItems(final Activity activity, final String functionType, final MocaaListener.UnconsumeDetailListener listener) {}

    public void refundPurchase(final Activity activity, final String productId, final String transactionId, final MocaaListener.ApiListener listener) {}

    public void onResume(final Activity activity) {}

    public void onStop(final Activity activity) {}

    public void onStart(final Activity activity) {}

    public void onPause(final Activity activity) {}

    /**
     * Receives the activity result's request code, result code and data unchanged, for providers
     * that finish a flow through an activity result.
     */
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {}

    public void onDestroy(final Activity activity) {}

}
