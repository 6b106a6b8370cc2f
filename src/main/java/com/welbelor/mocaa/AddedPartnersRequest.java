/*
 * Asks the REST API for the partners added to the current game account and passes the outcome to
 * an ApiListener. executeApiCall builds a JSON body holding the SDK's game account number. It
 * opens a connection carrying the auth manager's access token and sends it through
 * HttpRequestExecutor. The callback stores status, body and error in fields and then sets a
 * request status; onRequestComplete later turns those stored fields into a MocaaApiResult, so it
 * depends on the callback having run first. A 401 response is not stored; it expires the token and
 * flags the request as needing a new access token.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class AddedPartnersRequest extends ApiRequestBase {
    private Activity activity;
    private MocaaListener.ApiListener listener;
    private int responseCode;
    private String responseBody;
    private Exception error;

    public AddedPartnersRequest(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The body is a single-key object such as {"game_account_no":12345}; a JSONException from put
     * reaches the catch in executeApiCall.
     */
    private String buildRequestBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();

        JSONObject jsonRoot = new JSONObject();
        jsonRoot.put("game_account_no", sdk.getGameAccountNo());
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
            String requestUrl = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.GET_ADDED_PARTNERS);
            String jsonString = buildRequestBody();

            HttpURLConnection urlConnection = ConnectionFactory.createConnectionForMAPIApi(requestUrl, getAuthManager().getAccessToken());
            HttpRequestExecutor threadedRequest = new HttpRequestExecutor();
            threadedRequest.request(urlConnection, jsonString, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String response, Exception e) {
                    // A 401 never reaches the stored fields, so onRequestComplete cannot report
                    // it; the token is marked expired and the request is flagged as needing an
                    // access token instead.
                    if(HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    }else {
                        responseCode = httpStatus;
                        responseBody = response;
                        error = e;
                        // The fields are written before the status changes, so onRequestComplete
                        // reads this response's values.
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Anything thrown while building the URL, the body or the connection goes straight to
            // the listener as error 100103, without passing through a request status.
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
    }

    @Override
    protected void onRequestError(int httpStatus, String responseBody, Exception e) {
        // Unlike onRequestComplete, this path checks for a null listener before reporting.
        if(listener != null) {
            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, e);
            listener.onResult(result);
        }
    }
}
