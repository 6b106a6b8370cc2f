/*
 * Builds the query sent back to the refund page after a store refund attempt: the outcome code
 * plus the ids taken from the triggering link.
 */
package com.welbelor.mocaa.webview;

import com.welbelor.mocaa.result.MocaaApiResult;

import java.util.HashMap;

/**
 * 환불 구매 콜백 결과 메세지 맵
 */
class RefundResultMap extends HashMap<String, String> {
    final RefundPurchaseCallback callback;
    final MocaaApiResult result;

    RefundResultMap(RefundPurchaseCallback callback, MocaaApiResult result) {
        this.callback = callback;
        this.result = result;

        // Sends the larger of the two codes: result code 0 with server code 1 gives "1".
        put("return_code", "" + Math.max(result.getResultCode(), result.getServerReturnCode()));
        put("product_id", callback.productId);
        put("transaction_id", callback.transactionId);
    }
}
