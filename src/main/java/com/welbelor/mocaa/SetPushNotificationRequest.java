/*
 * Sends the player's four push preference flags to the server and, on success, mirrors them into
 * the local push manager. The requestAccessToken override first registers the device for push,
 * keeps the returned token and then sets STATUS_NEED_ACCESSTOKEN. executeApiCall later puts that
 * token into the request body. The HTTP callback either marks the token expired on a 401, or
 * stores the status, body and exception and sets STATUS_CALLBACK. After that, onRequestComplete
 * turns the stored values into one listener result, delayed until a notification permission
 * request finishes when push is allowed.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves push preferences on the server together with the device push token, then applies them to
 * the local push manager.
 */
class SetPushNotificationRequest extends ApiRequestBase {
    private Activity activity;
    private MocaaListener.ApiListener listener;

    /**
     * statusCode, responseBody and exception are written together by the non-401 callback branch,
     * just before STATUS_CALLBACK, and are read in onRequestComplete. Until then they keep their
     * defaults of 0, null and null.
     */
    private int statusCode;
    private String responseBody;
    private Exception exception;

    /**
     * Written in the registration callback before the status is set, so it is already stored when
     * anything reacts to that status.
     */
    private String pushToken;
    private final boolean pushAllowed;
    private final boolean gamePushAllowed;
    private final boolean nightPushAllowed;
    private final boolean customPushAllowed;

    /**
     * The constructor takes no push token; the token comes later from device registration.
     */
    public SetPushNotificationRequest(Activity activity, boolean pushAllowed, boolean gamePushAllowed, boolean nightPushAllowed, boolean customPushAllowed, MocaaListener.ApiListener listener) {
        this.pushAllowed = pushAllowed;
        this.gamePushAllowed = gamePushAllowed;
        this.nightPushAllowed = nightPushAllowed;
        this.customPushAllowed = customPushAllowed;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onRequestComplete() {
        MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception);
        // Local settings change only when the HTTP call succeeds and the server return code is 1.
        // Otherwise local state is left as it was.
        if (apiResult.isSuccess() && apiResult.getServerReturnCode() == 1) {
            MocaaPushManager pushManager = MocaaSDK.getSdk().getLocalPushManager();
            // setAllowed receives exactly the four values that were sent, so the local flags match
            // what the server accepted.
            pushManager.setAllowed(pushAllowed, gamePushAllowed, nightPushAllowed, customPushAllowed);
            // Turning off push or night push cancels local pushes through
            // cancelLocalPushByAllowed, after the new flags are set.
            if (!pushAllowed || !nightPushAllowed) {
                pushManager.cancelLocalPushByAllowed(activity);
            }

            if (pushAllowed) {
                // When push is allowed, the notification permission is requested next. The
                // listener gets the server result whatever the permission outcome is.
                MocaaSDK.getSdk().getPermission().request(activity, "MOCAA_PERMISSION_POST_NOTIFICATIONS", new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult mocaaApiResult) {
                        listener.onResult(apiResult);
                    }
                });
            } else {
                listener.onResult(apiResult);
            }
        } else {
            listener.onResult(apiResult);
        }
    }

    @Override
    protected void requestAccessToken() {
        // Registration runs before any access-token status is set, so each attempt that reaches
        // this method refreshes pushToken.
        MocaaSDK.getSdk().getLocalPushManager().registDevice(activity, new MocaaListener.PushRegistListener() {
            @Override
            public void onResult(MocaaResult mocaaResult, String pushToken) {
                // Both a successful result and a non-empty token are needed. A success with a null
                // or empty token is also reported as SDK_PUSH_REGISTRATION_FAILED, and no status
                // is set on that path.
                if (mocaaResult.isSuccess() && !TextUtils.isEmpty(pushToken)) {
                    SetPushNotificationRequest.this.pushToken = pushToken;

                    setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                } else {
                    if (listener != null)
                        listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_REGISTRATION_FAILED));
                }
            }
        });
    }

    @Override
    protected void executeApiCall() {
        try {
            String requestUrl = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.SET_PUSH_NOTIFICATION);
            String requestBody = buildRequestBody();
            // The access token is read here each time the call runs, so it is not held by the
            // request.
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUrl, getAuthManager().getAccessToken());

            HttpRequestExecutor requestExecutor = new HttpRequestExecutor();
            requestExecutor.request(connection, requestBody, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int statusCode, String responseBody, Exception exception) {
                    // A 401 marks the token expired and sets STATUS_NEED_ACCESSTOKEN, the same
                    // status used after device registration.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        // The fields are stored before setStatus so that whatever handles
                        // STATUS_CALLBACK reads the values from this attempt.
                        SetPushNotificationRequest.this.statusCode = statusCode;
                        SetPushNotificationRequest.this.responseBody = responseBody;
                        SetPushNotificationRequest.this.exception = exception;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception from URL lookup, body building or connection setup becomes
            // SDK_INTERNAL_EXCEPTION, and no status is set. With a null listener the failure is
            // dropped.
            if (this.listener != null) {
                MocaaApiResult resultObj = MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e);
                this.listener.onResult(resultObj);
            }
        }
    }

    @Override
    protected void onRequestError(int statusCode, String responseString, Exception exception) {
        // The result is built from the arguments rather than the stored fields, and the local push
        // manager is never updated on this path.
        if (this.listener != null) {
            MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(statusCode, responseString, exception);
            this.listener.onResult(apiResult);
        }
    }

    private String buildRequestBody() throws JSONException {
        MocaaConfig config = MocaaSDK.getSdk().getConfig();
        // pushToken is set only in requestAccessToken. A null token is sent as an empty
        // device_token.
        JSONObject jsonBody = new JSONObject();
        // pns_type is fixed. Each device field passes through nullToEmpty, so every key is present
        // even when a getter returns null.
        jsonBody.put("pns_type", "gcm");
        jsonBody.put("device_token", StringUtil.nullToEmpty(pushToken));

        jsonBody.put("time_zone", StringUtil.nullToEmpty(MocaaDevice.getTimezone()));
        jsonBody.put("language", StringUtil.nullToEmpty(MocaaDevice.getLanguageCode()));
        jsonBody.put("country", StringUtil.nullToEmpty(MocaaDevice.getCountryCode()));
        jsonBody.put("device_model", StringUtil.nullToEmpty(MocaaDevice.getModelName()));
        jsonBody.put("os_version", StringUtil.nullToEmpty(MocaaDevice.getOSVersion()));
        // app_version comes from the SDK config read at the top of this method.
        jsonBody.put("sdk_version", StringUtil.nullToEmpty("4.8.0"));
        jsonBody.put("app_version", StringUtil.nullToEmpty(config.getAppVersion()));
        // The four flags are final and come from the constructor, so every attempt sends the same
        // values.
        jsonBody.put("push_allow", pushAllowed);
        jsonBody.put("game_push_allow", gamePushAllowed);
        jsonBody.put("night_push_allow", nightPushAllowed);
        jsonBody.put("custom_push_allow", customPushAllowed);

        return jsonBody.toString();
    }
}
