/*
 * Sends a push tag to the REGIST_TAG endpoint with one REST call and reports the converted HTTP
 * result to an ApiListener. executeApiCall sends the body with the current access token. A 401
 * expires that token and sets STATUS_NEED_ACCESSTOKEN. Any other reply is stored in fields and
 * STATUS_CALLBACK is set, and onRequestComplete hands the stored reply on.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/* package */ class RegisterTagTask extends ApiRequestBase {

    private Activity activity;
    private final String tag;
    private MocaaListener.ApiListener listener;

    private int responseCode;
    private String responseBody;
    private Exception error;

    public RegisterTagTask(Activity activity, String tag, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.tag = tag;
    }

    /**
     * Produces {"pns_type":"gcm","tag":...}; a null tag is sent as "".
     */
    private String buildRequestBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("pns_type", "gcm");
        body.put("tag", StringUtil.nullToEmpty(tag));

        return body.toString();
    }

    @Override
    protected void executeApiCall() {
        try {
            String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.REGIST_TAG);
            String body = buildRequestBody();
            String accessToken = getAuthManager().getAccessToken();

            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, accessToken);
            new HttpRequestExecutor().request(conn, body, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception error) {
                    // On a 401 the response is not stored; the fields keep their previous values.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        RegisterTagTask.this.responseCode = responseCode;
                        RegisterTagTask.this.responseBody = responseBody;
                        RegisterTagTask.this.error = error;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });

        } catch (Exception e) {
            // Failures before the request is sent are reported as SDK_INTERNAL_EXCEPTION, and
            // dropped when there is no listener.
            if (listener != null) {
                listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    @Override
    protected void onRequestComplete() {
        // Every non-401 reply, success or not, is passed straight to the listener with no further
        // handling.
        MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(responseCode, responseBody, error);
        listener.onResult(apiResult);
    }

    @Override
    protected void onRequestError(int responseCode, String responseBody, Exception error) {
        if (this.listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseBody, error));
        }
    }
}
