/*
 * Follows the same flow as the other MAPI requests. executeApiCall posts a JSON body with the
 * device token and identity key through HttpRequestExecutor. Unless the reply is a 401, the
 * callback stores the code, body and error and sets STATUS_CALLBACK. onRequestComplete then
 * converts the stored fields into a MocaaApiResult, writes the four allow flags to the local push
 * manager, and passes the result to the listener. Errors before sending, and errors delivered
 * through onRequestError, go straight to a non-null listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches push settings for this device token and identityKey. Before the listener is called, the
 * allow flags are stored in the local push manager.
 */
class GetPushNotificationRequest extends ApiRequestBase {
    private Activity activity;
    private MocaaListener.ApiListener listener;
    private int responseCode;
    private String responseBody;
    private Exception error;
    /**
     * Fixed at construction, so one request object always asks about the same identity.
     */
    private final String identityKey;

    public GetPushNotificationRequest(Activity activity, String identityKey, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.identityKey = identityKey;
    }

    private String buildRequestBody() throws JSONException {
        // May be null before push registration completes. It is sent as "" in that case.
        String deviceToken = MocaaSDK.getSdk().getLocalPushManager().getRegistrationId();

        JSONObject jsonRoot = new JSONObject();
        // With no registration id and identityKey "abc", the body is
        // {"device_token":"","identity_key":"abc"}.
        jsonRoot.put("device_token", StringUtil.nullToEmpty(deviceToken));
        // The identity key is not null-guarded like the device token. If it is null,
        // JSONObject.put removes the key, so "identity_key" is left out of the body entirely.
        jsonRoot.put("identity_key", identityKey);
        return jsonRoot.toString();
    }

    @Override
    protected void onRequestComplete() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(responseCode, responseBody, error);
        // Local flags change only on success with result code 1. Any other result leaves them
        // untouched.
        if (result.isSuccess()) {
            if (result.getResultCode() == 1) {
                // An exception while reading the response sets no flags, and the listener is still
                // called with the result.
                try {
                    JSONObject recv = result.getResponse();

                    // A missing field counts as not allowed.
                    boolean push_allow = recv.optBoolean("push_allow", false);
                    boolean game_push_allow = recv.optBoolean("game_push_allow", false);
                    boolean night_push_allow = recv.optBoolean("night_push_allow", false);
                    boolean custom_push_allow = recv.optBoolean("custom_push_allow", false);

                    // All four flags are written in one call. A reply with only push_allow true
                    // therefore stores (true, false, false, false) and replaces any earlier
                    // values.
                    MocaaSDK.getSdk().getLocalPushManager().setAllowed(push_allow, game_push_allow, night_push_allow, custom_push_allow);
                } catch (Exception e) {

                }
            }
        }
        // This call is reached on every path through the method and comes after any flag update,
        // so the listener already sees the new flags in the push manager.
        listener.onResult(result);
    }

    @Override
    protected void executeApiCall() {
        try {
            String requestUrl = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.GET_PUSH_NOTIFICATION);
            String jsonString = buildRequestBody();

            HttpURLConnection urlConnection = ConnectionFactory.createConnectionForMAPIApi(requestUrl, getAuthManager().getAccessToken());
            // A new executor is created for each call; nothing is shared between requests.
            HttpRequestExecutor threadedRequest = new HttpRequestExecutor();
            threadedRequest.request(urlConnection, jsonString, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int requestId, String response, Exception e) {
                    // A 401 never reaches the listener from here. The token is marked expired and
                    // the status is set to STATUS_NEED_ACCESSTOKEN for the base class to act on.
                    if(HttpURLConnection.HTTP_UNAUTHORIZED == requestId) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    }else {
                        // Despite its name, requestId holds the HTTP status code: it is compared
                        // against HTTP_UNAUTHORIZED above and stored here as responseCode.
                        responseCode = requestId;
                        responseBody = response;
                        error = e;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Failures before the request is sent go to the listener as 100103, but only when a
            // listener exists.
            if(listener != null)
                listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }

    @Override
    protected void onRequestError(int requestId, String responseBody, Exception e) {
        if(listener != null) {
            // Unlike onRequestComplete, this path never touches the push flags.
            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(requestId, responseBody, e);
            listener.onResult(result);
        }
    }
}
