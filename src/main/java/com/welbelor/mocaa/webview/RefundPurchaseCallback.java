package com.welbelor.mocaa.webview;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

/**
 * 환불 구매 동작 종료 후 호출 콜백 <br/>
 * 구매 취소 시 웹 페이지의 refund_store_cancel() 을 호출하고,
 * 그 외 성공/실패 시 {@link RefundResultMap} 맵을 응답코드와 함께 다시 팝업으로 전송
 */
class RefundPurchaseCallback implements MocaaListener.PurchaseListener {
    final RefundLinkListener linkListener;
    final String productId;
    final String transactionId;

    RefundPurchaseCallback(RefundLinkListener linkListener, String productId, String transactionId) {
        this.linkListener = linkListener;
        this.productId = productId;
        this.transactionId = transactionId;
    }

    @Override
    public void onResult(MocaaApiResult result) {
        // 구매 취소
        if (result.getResultCode() == 100302) {
            // On a cancelled store purchase the page stays loaded and is only told through this
            // JavaScript function.
            linkListener.dialog.getWebView().evaluateJavascript("refund_store_cancel();", null);
        } else {
            // Any other outcome reloads the refund page in the same dialog, with the result as
            // query parameters.
            linkListener.dialog.show(linkListener.refundUrl, new RefundResultMap(this, result));
        }
    }
}
