/*
 * Handles the page's refundpurchase link by starting the SDK refund purchase with the link's
 * product_id and transaction_id. The dialog and refundUrl are kept so the callback can reload the
 * same dialog with the outcome.
 */
package com.welbelor.mocaa.webview;

import android.app.Activity;

import com.welbelor.mocaa.MocaaSDK;

import java.util.HashMap;

/**
 * 환불 링크 이벤트 리스너<br/>
 * 환불 구매 요청 시 refundPurchaseProduct 실행
 */
class RefundLinkListener implements UrlRoutingWebViewClient.RouteListener {
    final Activity activity;
    final WebViewDialog dialog;
    final String refundUrl;

    RefundLinkListener(Activity activity, WebViewDialog dialog, String refundUrl) {
        this.activity = activity;
        this.dialog = dialog;
        this.refundUrl = refundUrl;
    }

    @Override
    public void onResult(HashMap<String, String> params) {
        // A missing query key gives null, which is passed on unchanged.
        String productId = params.get("product_id");
        String transactionId = params.get("transaction_id");
        MocaaSDK.refundPurchaseProduct(activity, productId, transactionId, new RefundPurchaseCallback(this, productId, transactionId));
    }
}
