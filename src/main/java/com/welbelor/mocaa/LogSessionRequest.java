/*
 * Reports the device's time zone, country and language to the session-log endpoint and hands the
 * outcome to an optional listener. executeApiCall builds the JSON body, opens a connection
 * carrying the current access token and runs it through HttpRequestExecutor. On 401 the callback
 * marks the token expired and sets STATUS_NEED_ACCESSTOKEN without telling the listener. Any other
 * response is stored in the three result fields before STATUS_CALLBACK is set, and
 * onRequestComplete later turns those fields into a MocaaApiResult.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class LogSessionRequest extends ApiRequestBase {

    /**
     * May be null; every path that reports a result checks it first, so a null listener makes the
     * request fire-and-forget.
     */
    private MocaaListener.ApiListener listener;
    /**
     * Written only by the HTTP callback and read by onRequestComplete; until a response arrives
     * they keep their defaults of 0 and null.
     */
    private int statusCode;
    private String responseBody;
    private Exception exception;


    public LogSessionRequest(MocaaListener.ApiListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onRequestComplete() {
        if (this.listener == null) {
            return;
        }

        MocaaApiResult resultObj = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception);
        this.listener.onResult(resultObj);
    }

    @Override
    protected void executeApiCall() {
        try {
            String requestUrl = ApiAddresses.getFullRestApiAddressSAPI(ApiAddresses.ApiEndpoint.LOG_SESSION);
            String requestBody = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUrl, getAuthManager().getAccessToken());

            HttpRequestExecutor requestExecutor = new HttpRequestExecutor();
            requestExecutor.request(connection, requestBody, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int statusCode, String responseBody, Exception exception) {
                    // A 401 keeps the stored result fields unchanged and only flags that a fresh
                    // access token is needed.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        LogSessionRequest.this.statusCode = statusCode;
                        LogSessionRequest.this.responseBody = responseBody;
                        LogSessionRequest.this.exception = exception;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Failures while building the body, opening the connection or starting the request
            // land here and are reported as SDK_INTERNAL_EXCEPTION rather than through the request
            // status.
            if (this.listener != null) {
                MocaaApiResult resultObj = MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e);
                this.listener.onResult(resultObj);
            }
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
        JSONObject jsonBody = new JSONObject();
        // nullToEmpty keeps each key in the body with empty text when the device value is null,
        // since org.json drops a key that is put with a null value.
        jsonBody.put("time_zone", StringUtil.nullToEmpty(MocaaDevice.getTimezone()));
        jsonBody.put("country", StringUtil.nullToEmpty(MocaaDevice.getCountryCode()));
        jsonBody.put("language", StringUtil.nullToEmpty(MocaaDevice.getLanguageCode()));

        return jsonBody.toString();
    }
}
