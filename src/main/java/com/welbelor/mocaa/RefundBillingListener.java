/*
 * Starts the refund chain after the purchase flow finishes: a failed billing result is passed on
 * as an API error, while a successful one is sent to the server through an update-transaction
 * request whose answer goes to RefundVerifyListener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

class RefundBillingListener implements MocaaListener.BillingListener {

    final PlayStoreBillingProvider outer;
    final MocaaListener.ApiListener apiListener;
    final Activity activity;

    RefundBillingListener(PlayStoreBillingProvider outer, MocaaListener.ApiListener listener, Activity activity) {
        this.outer = outer;
        this.apiListener = listener;
        this.activity = activity;
    }

    @Override
    public void onResult(MocaaBillingResult billingResult) {
        MocaaLog.logDebug(PlayStoreBillingProvider.TAG, String.format("refundPurchase() purchase result: %s", billingResult));
        // 결제 실패 처리
        if (!billingResult.isSuccess()) {
            // The caller gets the billing result's own code and description, and no server request
            // is made.
            apiListener.onResult(MocaaApiResult.resultFromError(billingResult.getResultCode(), billingResult.getErrorDescription()));
            return;
        }
        // 서버 결제 확정 처리
        RequestFactory2.makeUpdateTransactionRequest(activity, billingResult, new RefundVerifyListener(this, billingResult)).request();
    }
}
