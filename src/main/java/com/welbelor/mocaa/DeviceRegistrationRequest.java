/*
 * Sends the device registration call. It builds a JSON body of push token, locale and version
 * data, opens a connection that carries the current access token, and hands both to
 * HttpRequestExecutor. On HTTP 401 the executor's callback marks the token expired and switches
 * the request to STATUS_NEED_ACCESSTOKEN. Otherwise it stores status, body and exception in fields
 * and switches to STATUS_CALLBACK, and onRequestComplete turns those stored fields into the
 * MocaaApiResult for the listener. Any exception while the call is being set up goes straight to
 * the listener as SDK_INTERNAL_EXCEPTION.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 디바이스를 등록하는 과정을 수행하는 클래스
 */
class DeviceRegistrationRequest extends ApiRequestBase {
    private Activity activity;
    private MocaaListener.ApiListener listener;

    //request results
    private int statusCode;
    /**
     * Written only by the non-401 branch of the request callback, and read by onRequestComplete.
     */
    private String responseBody;
    private Exception exception;

    /**
     * 디바이스 등록에 필요한 변수 초기화
     */
    public DeviceRegistrationRequest(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void executeApiCall() {
        try {
            String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.REGIST_DEVICE);
            // The body is built before the connection, so a JSONException from
            // buildRegistrationBody lands in the catch below and reaches the listener as
            // SDK_INTERNAL_EXCEPTION before any connection is created.
            String body = buildRegistrationBody();

            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(url, getAuthManager().getAccessToken());
            HttpRequestExecutor requestExe = new HttpRequestExecutor();
            requestExe.request(connection, body, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int statusCode, String body, Exception exception) {
                    //Token 만료 예외처리
                    if( HttpURLConnection.HTTP_UNAUTHORIZED == statusCode ){
                        // On a 401 no result is stored and the listener is not called from this
                        // branch. Expiring the token and changing the status are the only
                        // outcomes.
                        getAuthManager().expiredAccessToken();
                        //Token 재 요청 필요 상태로 전환
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    }
                    else {
                        DeviceRegistrationRequest.this.statusCode = statusCode;
                        DeviceRegistrationRequest.this.responseBody = body;
                        DeviceRegistrationRequest.this.exception = exception;
                        // The fields are assigned before setStatus, so whatever runs on
                        // STATUS_CALLBACK sees this response rather than stale values.
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception ex) {
            // This path sets no request status, so the listener, when present, is the only place
            // the failure shows up.
            if(listener != null) {
                listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, ex));
            }
        }
    }

    /**
     * 디바이스 등록시 전달하기 위한 JSONObject 데이터
     */
    private String buildRegistrationBody() throws JSONException {
        MocaaSDKImp imp = MocaaSDK.getSdk();
        MocaaConfig config = imp.getConfig();
        String regId = imp.getLocalPushManager().getRegistrationId();

        JSONObject obj = new JSONObject();
        obj.put("device_token", StringUtil.nullToEmpty(regId));  //regId -> device_token
        obj.put("time_zone", StringUtil.nullToEmpty(MocaaDevice.getTimezone()));
        obj.put("language", StringUtil.nullToEmpty(MocaaDevice.getLanguageCode()));
        obj.put("country", StringUtil.nullToEmpty(MocaaDevice.getCountryCode()));
        obj.put("device_model", StringUtil.nullToEmpty(MocaaDevice.getModelName()));
        obj.put("os_version", StringUtil.nullToEmpty(MocaaDevice.getOSVersion()));
        obj.put("sdk_version", StringUtil.nullToEmpty("4.8.0"));
        obj.put("app_version", StringUtil.nullToEmpty(config.getAppVersion()));
        // params goes out as an empty string and pns_type as a fixed value, whatever the device or
        // config holds.
        obj.put("params", "");
        obj.put("pns_type", "gcm");

        return obj.toString();
    }

    @Override
    protected void onRequestComplete() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception);
        if( listener != null ) {
            listener.onResult(result);
        }
    }

    @Override
    protected void onRequestError(int statusCode, String body, Exception ex) {
        // Unlike onRequestComplete, this builds the result from the arguments it is given, not
        // from the fields stored by the request callback.
        if( listener != null ) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, body, ex));
        }
    }
}
