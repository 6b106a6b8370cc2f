/*
 * Asks the server to release a refund block for the current game account, identified by the SDK's
 * game account number and the store in use. executeApiCall builds the body, opens an authorised
 * connection with the current access token and hands both to HttpRequestExecutor. The executor's
 * callback either requests a new token or stores the outcome for onRequestComplete. That is the
 * only route by which a successful HTTP exchange reaches the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the game account number and the current store type to the refund-block release endpoint.
 * The result reaches the listener through onRequestComplete or onRequestError.
 */
class SetReleaseRefundBlockRequest extends ApiRequestBase {

    private MocaaListener.ApiListener listener;
    private Activity activity;
    /**
     * httpStatus, responseBody and requestException are written together, just before
     * STATUS_CALLBACK, and consumed in onRequestComplete.
     */
    private int httpStatus;
    private String responseBody;
    private Exception requestException;

    public SetReleaseRefundBlockRequest(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The body has the form {"game_account_no": <int>, "store_type": <store type>}.
     */
    private String buildRequestBody() throws JSONException {
        // SDK state is read when the body is built, so the account number and store are whatever
        // is current when executeApiCall runs. If getCurrentStore returns null, the resulting
        // exception is caught by executeApiCall's handler.
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        StoreManager mStoreManager = sdk.getStoreHelper();
        int gameAccountNo = sdk.getGameAccountNo();

        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("uuid", StringUtil.nullToEmpty(MocaaDevice.getCachedUUID()));

        JSONObject bodyObject = new JSONObject();
        // The number goes in as a JSON integer, unchanged from the SDK; a value of 0 is sent as 0.
        bodyObject.put("game_account_no", gameAccountNo);
        bodyObject.put("store_type", mStoreManager.getCurrentStore().getStoreType());

        return bodyObject.toString();
    }

    @Override
    protected void onRequestComplete() {
        // Builds the result from the fields stored by the HTTP callback. The listener must be
        // non-null here.
        MocaaApiResult r = MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, requestException);
        listener.onResult(r);
    }

    @Override
    protected void executeApiCall() {
        try {
            String endPointURI = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.RELEASE_REFUND_BLOCK);
            String requestBody = buildRequestBody();
            // The access token is read at each call, not held by the request.
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(endPointURI, getAuthManager().getAccessToken());
            HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor();
            httpRequestExecutor.request(connection, requestBody, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String requestResponse, Exception e) {
                    // On a 401 the access token is marked expired and the status is set to
                    // STATUS_NEED_ACCESSTOKEN. The listener is not called from this branch.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        //need access token
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        // These fields hold the outcome until onRequestComplete turns them into
                        // the listener's result.
                        SetReleaseRefundBlockRequest.this.httpStatus = httpStatus;
                        SetReleaseRefundBlockRequest.this.responseBody = requestResponse;
                        SetReleaseRefundBlockRequest.this.requestException = e;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // A failure while building the body or the connection is reported right away as
            // 100103, and no request status is set.
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
    }

    @Override
    protected void onRequestError(int statusCode, String responseString, Exception e) {
        // Errors raised by the request machinery are converted straight from the arguments, not
        // from the stored fields. A null listener drops them.
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseString, e));
        }
    }
}
