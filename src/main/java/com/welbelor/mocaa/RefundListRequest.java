/*
 * Fetches the refund list for the current game account and store. buildRequestBody collects the
 * account number, store type, country, language and a nested params object holding the cached
 * uuid. executeApiCall sends that body with the access token. A 401 expires the token and sets
 * STATUS_NEED_ACCESSTOKEN, while any other response is stored before STATUS_CALLBACK so that
 * onRequestComplete can build the result from it. onRequestComplete and the setup catch call the
 * listener without a null check, so callers must pass one.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class RefundListRequest extends ApiRequestBase {
    private Activity activity;
    private MocaaListener.ApiListener listener;

    /**
     * Filled only by the HTTP callback and read back in onRequestComplete.
     */
    private int statusCode;
    private String responseBody;
    private Exception exception;


    public RefundListRequest(Activity activity, MocaaListener.ApiListener listener) {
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
            String requestUrl = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.REFUND_LIST);
            String requestBody = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUrl, getAuthManager().getAccessToken());

            HttpRequestExecutor requestExecutor = new HttpRequestExecutor();
            requestExecutor.request(connection, requestBody, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int statusCode, String responseBody, Exception exception) {
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        RefundListRequest.this.statusCode = statusCode;
                        RefundListRequest.this.responseBody = responseBody;
                        RefundListRequest.this.exception = exception;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Setup failures are reported as 100103, including a missing store or SDK object that
            // throws inside buildRequestBody.
            MocaaApiResult resultObj = MocaaApiResult.resultFromError(100103, e);
            this.listener.onResult(resultObj);
        }
    }

    @Override
    protected void onRequestError(int statusCode, String responseString, Exception exception) {
        if (this.listener != null) {
            MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(statusCode, responseString, exception);
            this.listener.onResult(apiResult);
        }
    }

    private String buildRequestBody() throws JSONException {
        MocaaSDKImp mocaaSDK = MocaaSDK.getSdk();
        MocaaConfig config = mocaaSDK.getConfig();
        StoreManager storeManager = mocaaSDK.getStoreHelper();
        config.getServiceCode();
        int gameAccountNumber = mocaaSDK.getGameAccountNo();
        String country, language;

        JSONObject jsonParams = new JSONObject();
        // The uuid goes under "params" and is empty text when none is cached.
        jsonParams.put("uuid", StringUtil.nullToEmpty(MocaaDevice.getCachedUUID()));

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("game_account_no", gameAccountNumber);
        // Assumes a current store exists. If there is none, the exception reaches the catch in
        // executeApiCall and becomes error 100103.
        jsonBody.put("store_type", storeManager.getCurrentStore().getStoreType());

        language = MocaaDevice.getLanguageCode();

        country = MocaaDevice.getCountryCode();
        jsonBody.put("country", StringUtil.nullToEmpty(country));
        jsonBody.put("language", StringUtil.nullToEmpty(language));
        // The resulting body has the form
        // {"game_account_no":n,"store_type":t,"country":c,"language":l,"params":{"uuid":u}}.
        jsonBody.put("params", jsonParams);

        return jsonBody.toString();
    }
}
