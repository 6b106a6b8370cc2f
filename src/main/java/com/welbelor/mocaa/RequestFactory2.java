/*
 * Static factories that only construct billing request objects, passing the activity, the listener
 * and any purchase data straight to the constructors. None of them sends anything, so the caller
 * must still run the returned request. The method names describe steps of a purchase, while the
 * request classes have names of their own: makeUpdateTransactionRequest returns a
 * BillingVerifyRequest, makePurchaseCompleteRequest a RefundVerifyRequest, and
 * makeStartTransactionRequest a PurchaseTidRequest.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

public class RequestFactory2 {
    public static BillingProductListRequest makeProductQueryRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new BillingProductListRequest(activity, listener);
    }

    public static PurchaseTidRequest makeStartTransactionRequest(
            Activity activity, String productId, String characterId, String worldId, String userPayload, MocaaListener.ApiListener listener) {
        return new PurchaseTidRequest(activity, productId, characterId, worldId, userPayload, listener);
    }

    public static BillingVerifyRequest makeUpdateTransactionRequest(Activity activity, MocaaBillingResult billingResult, MocaaListener.ApiListener listener) {
        return new BillingVerifyRequest(activity, billingResult, listener);
    }

    /**
     * Passes product id, transaction id and billing result to the RefundVerifyRequest constructor
     * in that order.
     */
    public static RefundVerifyRequest makePurchaseCompleteRequest(Activity activity, String productId, String transactionId,
                                                                  MocaaBillingResult billingResult, MocaaListener.ApiListener listener) {
        return new RefundVerifyRequest(activity, productId, transactionId, billingResult, listener);
    }

    public static UnconsumedBillingRequest makeGetUnconsumedListRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new UnconsumedBillingRequest(activity, listener);
    }

    public static SetReleaseRefundBlockRequest makeSetReleaseRefundBlockRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new SetReleaseRefundBlockRequest(activity, listener);
    }

    public static RefundListRequest makeGetRefundListRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new RefundListRequest(activity, listener);
    }
}
