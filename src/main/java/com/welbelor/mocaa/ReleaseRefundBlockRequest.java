/*
 * Asks the REST API to lift a refund block on the current game account and passes the outcome to
 * an ApiListener. executeApiCall builds a JSON body and opens a connection carrying the auth
 * manager's access token. It sends the body through HttpRequestExecutor. The callback stores
 * status, body and error in fields before setting a request status, and onRequestComplete later
 * converts those fields into a MocaaApiResult. A 401 response is not stored; it expires the token
 * and flags the request as needing a new access token.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ReleaseRefundBlockRequest extends ApiRequestBase {
    private Activity activity;
    private MocaaListener.ApiListener listener;
    private int responseCode;
    private String responseBody;
    private Exception error;

    public ReleaseRefundBlockRequest(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Sends one account number under a list-named key, together with a fixed memo, an empty block
     * type and "MocaaSDK" as admin id, for example {"game_account_no_list":12345,"memo":"release
     * refund block by purchase","block_type":"","admin_id":"MocaaSDK"}.
     */
    private String buildRequestBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        int gameAccountNo = sdk.getGameAccountNo();

        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("uuid", StringUtil.nullToEmpty(MocaaDevice.getCachedUUID()));
        JSONObject jsonRoot = new JSONObject();
        jsonRoot.put("game_account_no_list", gameAccountNo);
        jsonRoot.put("memo", "release refund block by purchase");
        jsonRoot.put("block_type", "");
        jsonRoot.put("admin_id", "MocaaSDK");
        return jsonRoot.toString();
    }

    @Override
    protected void onRequestComplete() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(responseCode, responseBody, error);
        listener.onResult(result);
    }

    @Override
    protected void executeApiCall() {
        try {
            String requestUrl = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.RELEASE_REFUND_BLOCK);
            String jsonString = buildRequestBody();

            HttpURLConnection urlConnection = ConnectionFactory.createConnectionForMAPIApi(requestUrl, getAuthManager().getAccessToken());
            HttpRequestExecutor threadedRequest = new HttpRequestExecutor();
            threadedRequest.request(urlConnection, jsonString, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int statusCode, String response, Exception e) {
                    // A 401 never reaches the stored fields, so onRequestComplete does not report
                    // it; the token is marked expired and the request is flagged as needing an
                    // access token.
                    if(HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    }else {
                        responseCode = statusCode;
                        responseBody = response;
                        error = e;
                        // Set only after the three fields are written, so onRequestComplete reads
                        // this response's values.
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // A failure before the request is sent, while building the URL, the body or the
            // connection, goes straight to the listener as error 100103.
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
    }

    @Override
    protected void onRequestError(int statusCode, String responseBody, Exception e) {
        // Only this path checks for a null listener; onRequestComplete calls it unconditionally.
        if(listener != null) {
            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, e);
            listener.onResult(result);
        }
    }
}
