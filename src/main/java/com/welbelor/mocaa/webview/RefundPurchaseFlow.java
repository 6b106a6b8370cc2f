package com.welbelor.mocaa.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.welbelor.mocaa.CodedException;
import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import org.json.JSONObject;

public class RefundPurchaseFlow {
    private static final String LOG_TAG = "c";

    /**
     * 환불유저 체크
     *
     * @param activity {@link Activity} 컨텍스트
     * @param refundUrl 호출 할 URL 정보
     * @param loginResult {@link MocaaApiResult} login API 결과
     * @param listener 환불 실행 후 이벤트를 받을 콜백 리스너
     */
    public static void check(final Activity activity, final String refundUrl,
                             final MocaaApiResult loginResult, final MocaaListener.ApiListener listener) {
        boolean isSkip = false;

        try {
            // A failed login also uses skip code 1, as does an empty refund URL, so both pass the
            // login result back unchanged.
            CodedException.throwIfNot(loginResult.isSuccess() && loginResult.getServerReturnCode() == 1, 1, "login failed user");
            CodedException.throwIfNot(!TextUtils.isEmpty(refundUrl), 1, "skip - not used refund purchase");

            // A response without block_info throws NullPointerException, which the last catch
            // turns into error 100206.
            JSONObject blockInfo = Objects.requireNonNull(loginResult.getResponse().optJSONObject("block_info"));
            // optBoolean gives false when "refund" is absent, so only users explicitly flagged
            // reach the popup.
            boolean isRefundUser = blockInfo.optBoolean("refund");

            CodedException.throwIfNot(isRefundUser, 1, "skip - valid user");

            show(activity, refundUrl, null, new MocaaListener.ApiListener() {
                @Override
                public void onResult(MocaaApiResult result) {
                    // Only server return code 1 counts as success; any other popup outcome, such
                    // as close or back, goes to the listener as it is.
                    boolean isRefundPurchaseSuccess = result.isSuccess() && result.getServerReturnCode() == 1;
                    if (!isRefundPurchaseSuccess) {
                        listener.onResult(result);
                        return;
                    }

                    MocaaSDK.persistLogin(activity, new MocaaListener.LoginApiListener() {
                        @Override
                        public void onResult(MocaaApiResult result, String accountId, String authToken) {
                            // Creates an empty JSON object if the login returned no response, so
                            // the isLoginOnRefund tag always has somewhere to go.
                            JSONObject response = (result.getResponse() == null ? new JSONObject() : result.getResponse());
                            try {
                                response.put("isLoginOnRefund", true);
                            } catch (Exception ignored) {
                            }
                            listener.onResult(new MocaaApiResult(result.getResultCode(), response, null));
                        }
                    });
                }
            });
        } catch (CodedException e) {
            // Code 1 marks a skip; any other CodedException is logged, and its code and message
            // become the error result.
            isSkip = (e.getCode() == 1);
            boolean isNotSkip = !isSkip;

            if (isNotSkip)
                MocaaLog.logException(LOG_TAG, e);

            // 스킵인 경우 로그인 결과를 그대로 전달
            listener.onResult(isSkip ? loginResult : MocaaApiResult.resultFromError(e.getCode(), e.getMessage()));
        } catch (Exception e) {
            MocaaLog.logException(LOG_TAG, e);
            listener.onResult(MocaaApiResult.resultFromError(100206, e));
        }
    }

    /**
     * 환불 팝업 띄우기
     *
     * @param activity {@link Activity} 컨텍스트
     * @param refundUrl 호출 할 URL 정보
     * @param params 파라미터 맵
     * @param listener 환불 실행 후 이벤트를 받을 콜백 리스너
     */
    public static void show(Activity activity, String refundUrl, HashMap<String, String> params, final MocaaListener.ApiListener listener) {
        final WebViewDialog dialog = new WebViewDialog(activity);
        // The same dialog is handed to RefundLinkListener so the refund callback can reload it
        // with the outcome.
        dialog.addListener("wmp://refundpurchase?", new RefundLinkListener(activity, dialog, refundUrl));
        dialog.addListener("wmp://refundcomplete?", new UrlRoutingWebViewClient.RouteListener() {
            @Override
            public void onResult(HashMap<String, String> params) {
                // return_code comes from the page or from the preset error map below; a missing or
                // non-numeric value throws before the listener is called.
                int resultCode = Integer.parseInt(Objects.requireNonNull(params.get("return_code")));
                listener.onResult(MocaaApiResult.resultFromServerReturnCode(resultCode));
                dialog.dismiss();
            }
        });
        dialog.addListener("wmp://link?", new UrlRoutingWebViewClient.RouteListener() {
            @Override
            public void onResult(HashMap<String, String> params) {
                // resource_id carries a URL that is opened in a separate SDK web view together
                // with the hideQuery and clickQuery sets; an empty value does nothing.
                String url = params.get("resource_id");
                if (TextUtils.isEmpty(url))
                    return;

                HashSet<String> hideQuery = new HashSet<String>() {{
                    add("#modal");
                    add("#header");
                    add("#Rate");
                    add("#hiddendim");
                }};

                HashSet<String> clickQuery = new HashSet<String>() {{
                    add("#overlay");
                }};

                MocaaSDK.getSdk().showWebView(activity, url, null,
                        hideQuery, clickQuery, new MocaaListener.PopupListener() {
                            @Override
                            public void onClosed() {
                            }
                        });
            }
        });
        dialog.addListener("wmp://close", new UrlRoutingWebViewClient.RouteListener() {
            @Override
            public void onResult(HashMap<String, String> params) {
                // Closing through the page reports error 100211, the same code the back key
                // reports below.
                listener.onResult(MocaaApiResult.resultFromErrorCode(100211));
                dialog.dismiss();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-up event acts, so one back press reports once rather than once for
                // each of the down and up events.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(100211));
                    dialog.dismiss();
                    handled = true;
                }
                return handled;
            }
        });
        // On a load failure the refundcomplete route runs with return_code 100210, which reports
        // that code and closes the dialog.
        dialog.setReceivedError("wmp://refundcomplete?", new HashMap<String, String>() {{
            put("return_code", "100210");
        }});

        // Touches outside do not close it; the routes and the back key handler above end it and
        // report to the listener.
        dialog.setCancelable(false);
        dialog.show(refundUrl, params);
    }
}
