/*
 * Asks the server whether a game account exists for a partner user, using ApiRequestBase for
 * status handling. executeApiCall builds a JSON body from the country, partner code and partner
 * user id. It posts the body with the current access token. On a non-401 reply it stores the HTTP
 * status, body and exception in fields; onRequestComplete reads those fields to build the result.
 * On a 401 it expires the token instead of storing a response.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that checks whether a game account exists
 * 
 */
class CheckGameAccountTask extends ApiRequestBase {
    // Context and callback
    private Activity activity;
    /**
     * Receives every outcome: the built result, the 100103 error from executeApiCall, or the HTTP
     * error from onRequestError.
     */
    private MocaaListener.ApiListener listener;

    // Request data
    private String partnerCode;
    private String partnerUserId;
    private String partnerToken;
    private String osType;
    private String countryCode;

    // Response
    private int responseCode;
    /**
     * These three fields are written only by the request callback, and then read by
     * onRequestComplete.
     */
    private String responseBody;
    private Exception error;

    public CheckGameAccountTask(Activity activity,
                        String partnerCode,
                         String partnerUserId,
                        String partnerToken,
                        String osType,
                        String countryCode,
                         MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;

        this.partnerCode = partnerCode;
        this.partnerUserId = partnerUserId;
        this.partnerToken = partnerToken;
        this.osType = osType;
        this.countryCode = countryCode;
    }

    /**
     * The JSON carries only country, partner_code and partner_user_id, so the token and OS type
     * fields do not appear in the body.
     */
    private String buildRequestBody() throws JSONException {

        JSONObject json = new JSONObject();
        json.put("country", countryCode);
        json.put("partner_code", partnerCode);
        json.put("partner_user_id", partnerUserId);

        return json.toString();
    }

    @Override
    protected void onRequestComplete() {
        // Both branches pass this same result object to the listener, whatever the result and
        // server return codes are.
        final MocaaApiResult result = MocaaApiResult.resultFromHttpResult(responseCode, responseBody, error);
        if (result.getResultCode() == 1
            && result.getServerReturnCode() == 1) {
            result.getResponse();
            listener.onResult(result);
        } else {
            listener.onResult(result);
        }
    }

    @Override
    protected void executeApiCall() {
        try {
            // Build HttpConnection, request information to server, parsing response
            String apiUrlString = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.CHECK_EXIST_GAMEACCOUNT);
            
            // Build request
            String body = buildRequestBody();
            // getAuthManager().getAccessToken() is read here when the connection is created, so a
            // token that a 401 expired is not reused by this connection.
            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(apiUrlString, getAuthManager().getAccessToken());
            // Network request
            HttpRequestExecutor requestExecutor = new HttpRequestExecutor();
            requestExecutor.request(conn, body, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String resultMessage, Exception e) {
                    // A 401 leaves responseCode, responseBody and error unchanged, and moves the
                    // request to STATUS_NEED_ACCESSTOKEN instead of STATUS_CALLBACK.
                    if(httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        responseCode = httpStatus;
                        responseBody = resultMessage;
                        error = e;
                        // The fields are assigned before the status is set, so the code that
                        // follows STATUS_CALLBACK sees the stored response.
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Exception return
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }

    }

    @Override
    protected void onRequestError(int responseCode, String responseBody, Exception responseException) {
        // Only this path guards against a null listener; the other two call the listener directly.
        if (listener != null)
            listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseBody, responseException));
    }

}
