/*
 * Ends the refund chain: once consumedItem reports, it logs and forwards the server result held by
 * RefundVerifyListener to the caller's ApiListener, whatever the consume outcome was.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

class RefundConsumeListener implements MocaaListener.BillingListener {

    final RefundVerifyListener verifyListener;
    final MocaaApiResult apiResult;

    RefundConsumeListener(RefundVerifyListener listener, MocaaApiResult apiResult) {
        this.verifyListener = listener;
        this.apiResult = apiResult;
    }

    @Override
    public void onResult(MocaaBillingResult consumeResult) {
        // NOTE consume 결과값은 무시한다.
        MocaaLog.logDebug(PlayStoreBillingProvider.TAG, String.format("refundPurchase() consumedItem result: %s", verifyListener.billingResult));
        verifyListener.refundListener.apiListener.onResult(apiResult);
    }
}
