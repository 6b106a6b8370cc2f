/*
 * Fetches the list of unconsumed online billing records for the current game account. It follows
 * the same cycle as the other API requests: build the body, send it with the access token, and on
 * a 401 expire the token and set STATUS_NEED_ACCESSTOKEN. Any other response is stored and
 * STATUS_CALLBACK is set, and onRequestComplete then converts the stored fields into a
 * MocaaApiResult. The listener is called without a null check in onRequestComplete and in the
 * setup catch.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class UnconsumedBillingRequest extends ApiRequestBase {
    private Activity activity;
    private MocaaListener.ApiListener listener;

    /**
     * Hold the HTTP outcome between the callback and onRequestComplete.
     */
    private int statusCode;
    private String responseBody;
    private Exception exception;


    public UnconsumedBillingRequest(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onRequestComplete() {
        MocaaApiResult resultObj = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception);
        this.listener.onResult(resultObj);
    }

    @Override
    protected void executeApiCall() {
        try {
            String requestUrl = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.BILLING_ONLINE_UNCOUNSUME_LIST);
            String requestBody = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUrl, getAuthManager().getAccessToken());

            HttpRequestExecutor requestExecutor = new HttpRequestExecutor();
            requestExecutor.request(connection, requestBody, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int statusCode, String responseBody, Exception exception) {
                    // A 401 leaves these fields unchanged and does not call the listener.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        UnconsumedBillingRequest.this.statusCode = statusCode;
                        UnconsumedBillingRequest.this.responseBody = responseBody;
                        UnconsumedBillingRequest.this.exception = exception;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Failures while building the body, opening the connection or starting the request are
            // reported as 100103.
            MocaaApiResult resultObj = MocaaApiResult.resultFromError(100103, e);
            this.listener.onResult(resultObj);
        }
    }

    @Override
    protected void onRequestError(int statusCode, String responseString, Exception exception) {
        // This is the only reporting path here that tolerates a null listener.
        if (this.listener != null) {
            MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(statusCode, responseString, exception);
            this.listener.onResult(apiResult);
        }
    }

    private String buildRequestBody() throws JSONException {
        MocaaSDKImp mocaaSDK = MocaaSDK.getSdk();
        int gameAccountNumber = mocaaSDK.getGameAccountNo();

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("uuid", StringUtil.nullToEmpty(MocaaDevice.getCachedUUID()));

        JSONObject jsonBody = new JSONObject();
        // The body sent carries only the account number, for example {"game_account_no":12}.
        jsonBody.put("game_account_no", gameAccountNumber);

        return jsonBody.toString();
    }
}
