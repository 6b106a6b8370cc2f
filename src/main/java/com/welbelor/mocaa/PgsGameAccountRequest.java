/*
 * Asks the server, with the current access token, which game account is linked to a Play Games
 * player id. executeApiCall builds a JSON body of player_id (empty when null) and an empty params
 * string, then posts it through HttpRequestExecutor. On a 401, the callback marks the token
 * expired and sets STATUS_NEED_ACCESSTOKEN. Any other outcome is stored in the three result fields
 * before STATUS_CALLBACK is set, and onRequestComplete converts them into one listener result.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server which game account is linked to a Play Games player id. The listener gets the
 * raw result; game_account_no is 0 or absent when none is linked.
 */
class PgsGameAccountRequest extends ApiRequestBase {
    private MocaaListener.ApiListener listener;
    private Activity activity;
    private String playerId;

    /**
     * These three fields are written only by the HTTP callback, always before STATUS_CALLBACK is
     * set, and are read back in onRequestComplete.
     */
    private int httpStatusCode;
    private String responseBody;
    private Exception exception;

    public PgsGameAccountRequest(Activity activity, String playerId, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.playerId = playerId;
        this.listener = listener;
    }

    private String buildRequestBody() throws JSONException {
        JSONObject bodyObj = new JSONObject();
        // nullToEmpty keeps the player_id key in the body even when no id was given.
        bodyObj.put("player_id", StringUtil.nullToEmpty(playerId));
        bodyObj.put("params", "");
        return bodyObj.toString();
    }

    @Override
    protected void onRequestComplete() {
        // Every non-401 status goes through this conversion, so a server error also arrives as an
        // ordinary result.
        listener.onResult(MocaaApiResult.resultFromHttpResult(httpStatusCode, responseBody, exception));
    }

    @Override
    protected void executeApiCall() {
        try {
            String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.CHECK_PGS_GAMEACCOUNT);
            String body = buildRequestBody();
            HttpURLConnection con = ConnectionFactory.createConnectionForMAPIApi(url, getAuthManager().getAccessToken());
            new HttpRequestExecutor().request(con, body, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatusCode, String responseBody, Exception exception) {
                    // The 401 branch leaves the stored fields untouched and does not call the
                    // listener.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatusCode) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        PgsGameAccountRequest.this.httpStatusCode = httpStatusCode;
                        PgsGameAccountRequest.this.responseBody = responseBody;
                        PgsGameAccountRequest.this.exception = exception;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Setup failures such as a JSON error are reported at once as SDK_INTERNAL_EXCEPTION,
            // and no status is set. This path expects a non-null listener.
            listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }

    @Override
    protected void onRequestError(int httpStatusCode, String responseBody, Exception exception) {
        // Builds the result straight from its own arguments; the stored fields are not used here.
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(httpStatusCode, responseBody, exception));
        }
    }
}
