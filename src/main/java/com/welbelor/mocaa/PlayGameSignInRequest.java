/*
 * Sends a Google Play Games sign-in to the MAPI REST endpoint and reports the outcome through an
 * ApiListener. executeApiCall posts a JSON body built from the five identifiers, together with the
 * current access token. On HTTP 401 its callback marks the token expired and sets
 * STATUS_NEED_ACCESSTOKEN; otherwise it stores the status, body and exception and sets
 * STATUS_CALLBACK. onRequestComplete then builds the result from those stored fields, while
 * onRequestError reports a raw HTTP result.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation details of a request to Mocaa server.
 */
class PlayGameSignInRequest extends ApiRequestBase {
    private MocaaListener.ApiListener listener;
    private Activity activity;
    /**
     * The HTTP callback in executeApiCall fills these fields and onRequestComplete reads them;
     * they keep their defaults until a non-401 response arrives.
     */
    private int httpStatusCode;
    private String responseBody;
    private Exception exception;

    private final String appId;
    private final String partnerUserId;
    private final String partnerUserToken;
    private final String playerId;
    private final String authCode;


    public PlayGameSignInRequest(
            Activity activity,
            String appId,
            String partnerUserId,
            String partnerUserToken,
            String playerId,
            String authCode,
            MocaaListener.ApiListener listener) {

        this.activity = activity;

        this.appId = appId;
        this.partnerUserId = partnerUserId;
        this.partnerUserToken = partnerUserToken;
        this.playerId = playerId;
        this.authCode = authCode;
        this.listener = listener;
    }

    private String buildRequestBody() throws JSONException {
        JSONObject bodyObj = new JSONObject();
        // nullToEmpty keeps every field present in the body, and params is always sent as an empty
        // string.
        bodyObj.put("app_id", StringUtil.nullToEmpty(appId));
        bodyObj.put("partner_user_id", StringUtil.nullToEmpty(partnerUserId));
        bodyObj.put("partner_user_token", StringUtil.nullToEmpty(partnerUserToken));
        bodyObj.put("player_id", StringUtil.nullToEmpty(playerId));
        bodyObj.put("auth_code", StringUtil.nullToEmpty(authCode));
        bodyObj.put("params", "");
        return bodyObj.toString();
    }

    @Override
    protected void onRequestComplete() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(
                httpStatusCode, responseBody, exception);

        // Only on success with server return code 1 are app_id, partner_user_id, player_id and
        // auth_code copied into the response; partnerUserToken is not. A failed put is ignored,
        // and the listener is still called.
        if (result.isSuccess() && result.getServerReturnCode() == 1) {
            try {
                result.getResponse().put("app_id", appId);
                result.getResponse().put("partner_user_id", partnerUserId);
                result.getResponse().put("player_id", playerId);
                result.getResponse().put("auth_code", authCode);
            } catch (JSONException e) {
            }
        }
        listener.onResult(result);
    }

    @Override
    protected void executeApiCall() {
        try {
            String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN);
            String body = buildRequestBody();
            String accessToken = getAuthManager().getAccessToken();
            HttpURLConnection con = ConnectionFactory.createConnectionForMAPIApi(url, accessToken);
            new HttpRequestExecutor().request(con, body, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatusCode, String responseBody, Exception exception) {
                    // A 401 does not reach the listener here; the stored fields stay unchanged,
                    // and the status asks for a new access token.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatusCode) {
                        getAuthManager().expiredAccessToken();
                        setStatus(ApiRequestBase.RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    }
                    else {
                        PlayGameSignInRequest.this.httpStatusCode = httpStatusCode;
                        PlayGameSignInRequest.this.responseBody = responseBody;
                        PlayGameSignInRequest.this.exception = exception;
                        setStatus(ApiRequestBase.RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        }
        catch (Exception e) {
            // Failures before or while starting the request, such as building the body or opening
            // the connection, go to the listener at once as SDK_INTERNAL_EXCEPTION, with no status
            // change.
            listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }

    @Override
    protected void onRequestError(int httpStatusCode, String responseBody, Exception exception) {
        if (listener != null) {
            // Unlike onRequestComplete, this result gets no request identifiers added.
            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatusCode, responseBody, exception);
            listener.onResult(result);
        }
    }
}
