/*
 * Asks the billing endpoint for a purchase transaction id. The JSON body holds the product, world,
 * character and developer payload, plus the current store type, country, language and cached
 * device UUID. It follows the same ApiRequestBase cycle as the other requests: on 401 the token is
 * marked expired and STATUS_NEED_ACCESSTOKEN is set; any other response is saved, STATUS_CALLBACK
 * is set, and onRequestComplete reports the result to the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseTidRequest extends ApiRequestBase {
    private String worldId;
    private String characterId;
    private String developerPayload;
    private String productId;
    private Activity activity;

    private MocaaListener.ApiListener listener;

    public PurchaseTidRequest(Activity activity,
                              String productId,
                              String worldId,
                              String characterId,
                              String developerPayload,
                              MocaaListener.ApiListener listener) {
        super();

        this.activity = activity;
        this.productId = productId;
        this.worldId = worldId;
        this.characterId = characterId;
        this.developerPayload = developerPayload;
        this.listener = listener;
    }

    /**
     * @return request text
     */
    private String buildTidBody() throws JSONException {
        // The game account number and the current store are read from the SDK when the body is
        // built, not when the request is constructed.
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        StoreManager storeManager = sdk.getStoreHelper();
        int gameNo = sdk.getGameAccountNo();

        JSONObject paramObject = new JSONObject();
        // The device UUID is nested inside "params", and a null UUID is sent as "".
        paramObject.put("uuid", StringUtil.nullToEmpty(MocaaDevice.getCachedUUID()));

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("game_account_no", gameNo);
        // These caller values are put into the body unchanged. With org.json, putting a null value
        // leaves that key out of the body.
        jsonObject.put("world_id", worldId);
        jsonObject.put("character_id", characterId);
        jsonObject.put("developer_payload", developerPayload);
        jsonObject.put("store_type", storeManager.getCurrentStore().getStoreType());

        String language = MocaaDevice.getLanguageCode();
        jsonObject.put("country", StringUtil.nullToEmpty(MocaaDevice.getCountryCode()));
        jsonObject.put("language", StringUtil.nullToEmpty(language));
        jsonObject.put("product_id", productId);
        jsonObject.put("params", paramObject);

        return jsonObject.toString();
    }

    /**
     * Set by the HTTP callback before STATUS_CALLBACK, then read in onRequestComplete.
     */
    private int responseCode;
    private String responseBody;
    private Exception responseException;

    @Override
    protected void onRequestComplete() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(responseCode, responseBody, responseException);
        listener.onResult(result);
    }

    @Override
    protected void executeApiCall() {
        try {
            String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.BILLING_TID);
            final String payload = this.buildTidBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(url, this.getAuthManager().getAccessToken());

            HttpRequestExecutor executor = new HttpRequestExecutor();
            executor.request(connection, payload, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception exception) {
                    // On 401 no result is reported yet; the request is flagged so that it can wait
                    // for a new access token.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        PurchaseTidRequest.this.getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        PurchaseTidRequest.this.responseCode = responseCode;
                        PurchaseTidRequest.this.responseBody = responseBody;
                        PurchaseTidRequest.this.responseException = exception;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });

        } catch (Exception ex) {
            // Failures while building the body or the connection are reported straight away as
            // 100103, with the exception attached.
            listener.onResult(MocaaApiResult.resultFromError(100103, ex));
        }
    }

    @Override
    protected void onRequestError(int errorCode, String reason, Exception exception) {
        if (null == listener) {
            return;
        }

        // Goes through the same resultFromHttpResult as a completed response, using the error code
        // and reason in place of the status and body.
        listener.onResult(MocaaApiResult.resultFromHttpResult(errorCode, reason, exception));
    }
}
