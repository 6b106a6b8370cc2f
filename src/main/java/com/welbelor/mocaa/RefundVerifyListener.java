/*
 * Receives the server's answer for a refund: only a successful call whose server return code
 * equals 1 consumes the purchase through consumedItem, with RefundConsumeListener reporting this
 * same apiResult afterwards; any other answer goes straight to the caller and the purchase stays
 * unconsumed.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

class RefundVerifyListener implements MocaaListener.ApiListener {

    final RefundBillingListener refundListener;
    final MocaaBillingResult billingResult;

    RefundVerifyListener(RefundBillingListener listener, MocaaBillingResult billingResult) {
        this.refundListener = listener;
        this.billingResult = billingResult;
    }

    @Override
    public void onResult(MocaaApiResult apiResult) {
        MocaaLog.logDebug(PlayStoreBillingProvider.TAG, String.format("refundPurchase() verify result: %s", billingResult));
        // 서버 검증 성공시 consume 처리
        if (apiResult.isSuccess() && apiResult.getServerReturnCode() == 1) {
            // consumedItem() 호출은 listener 결과를 무시하더라도 consumedItem() 자체 시도해야함.
            refundListener.outer.consumedItem(refundListener.activity, billingResult, new RefundConsumeListener(this, apiResult));
        } else {
            // 서버 검증 실패는 기존 에러 결과를 전달.
            refundListener.apiListener.onResult(apiResult);
        }
    }
}
