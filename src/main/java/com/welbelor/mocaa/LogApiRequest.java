/*
 * Sends one log entry as JSON to either the platform or the game log endpoint. The body is built
 * from either a plain content string or a ready JSONObject. ApiRequestBase drives the request:
 * executeApiCall posts the body with the current access token, then the HTTP callback does one of
 * two things. On 401 it marks the token expired and sets STATUS_NEED_ACCESSTOKEN; otherwise it
 * saves the response and sets STATUS_CALLBACK, after which onRequestComplete turns the saved
 * fields into a result. The listener is optional, and every reporting path checks it for null.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title  : 로그수집 API
 * 
 */
class LogApiRequest extends ApiRequestBase {

    private final String primaryCode;
    private final String secondaryCode;
    private final String level;
    private final String content;
    /**
     * Decides both which endpoint is used and whether the account number and ADID are added to the
     * body.
     */
    private final LogTarget target;
    private Activity activity;
    /**
     * A non-null value picks the JSON-object body. The string constructor always sets it to null,
     * so only the second constructor can select that body.
     */
    private final JSONObject rawContent;

    private MocaaListener.ApiListener listener;

    public LogApiRequest(LogTarget target, Activity activity, String content,
                         String primaryCode, String secondaryCode,
                         String level, MocaaListener.ApiListener listener) {
        super();

        this.activity = activity;
        this.target = target;
        this.content = content;
        this.primaryCode = primaryCode;
        this.secondaryCode = secondaryCode;
        this.level = level;
        this.listener = listener;
        this.rawContent = null;
    }

    public LogApiRequest(LogTarget target, Activity activity,
                         JSONObject rawContent,
                         String primaryCode, String secondaryCode,
                         String level, MocaaListener.ApiListener listener) {
        super();

        this.activity = activity;
        this.target = target;
        this.content = null;
        this.primaryCode = primaryCode;
        this.secondaryCode = secondaryCode;
        this.level = level;
        this.listener = listener;
        this.rawContent = rawContent;
    }

    /**
     * @return request text
     */
    private String buildBody() throws JSONException {
        // Chooses the body form from rawContent alone; content is ignored whenever rawContent is
        // set.
        if (rawContent == null) {
            return buildBodyWithContent();
        } else {
            return buildBodyWithRawContent();
        }
    }

    private String buildBodyWithRawContent() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("primary_code", StringUtil.nullToEmpty(primaryCode));
        jsonObject.put("secondary_code", StringUtil.nullToEmpty(secondaryCode));
        jsonObject.put("level", StringUtil.nullToEmpty(level));
        // The content is nested as a JSON object rather than sent as a string.
        jsonObject.put("content", rawContent);

        // Only platform logs carry the game account number and ADID; game logs send just the four
        // common fields.
        if (LogTarget.Platform == target) {
            jsonObject.put("game_account_no", MocaaSDK.getSdk().getGameAccountNo());
            jsonObject.put("adid", MocaaSDK.getADID());
        }

        return jsonObject.toString();
    }

    private String buildBodyWithContent() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("primary_code", StringUtil.nullToEmpty(primaryCode));
        jsonObject.put("secondary_code", StringUtil.nullToEmpty(secondaryCode));
        jsonObject.put("level", StringUtil.nullToEmpty(level));
        // nullToEmpty means a null content is sent as "" instead of the key being left out.
        jsonObject.put("content", StringUtil.nullToEmpty(content));

        if (LogTarget.Platform == target) {
            jsonObject.put("game_account_no", MocaaSDK.getSdk().getGameAccountNo());
            jsonObject.put("adid", MocaaSDK.getADID());
        }

        return jsonObject.toString();
    }

    /**
     * Written by the HTTP callback just before STATUS_CALLBACK is set, and read by
     * onRequestComplete.
     */
    private int responseCode;
    private String responseBody;
    private Exception responseException;

    @Override
    protected void onRequestComplete() {
        if (listener == null) {
            return;
        }

        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(responseCode, responseBody, responseException);
        listener.onResult(result);
    }

    @Override
    protected void executeApiCall() {
        try {
            String url;
            if (LogTarget.Platform == this.target) {
                url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.LOG_PLATFORM);
            } else {
                url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.LOG_GAME);
            }

            String payload = this.buildBody();

            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(url, this.getAuthManager().getAccessToken());

            HttpRequestExecutor executor = new HttpRequestExecutor();
            executor.request(connection, payload, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception exception) {
                    // On 401 the request waits for a new token instead of reporting, so the
                    // listener is not called on this path.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        LogApiRequest.this.getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {

                        LogApiRequest.this.responseCode = responseCode;
                        LogApiRequest.this.responseBody = responseBody;
                        LogApiRequest.this.responseException = exception;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });

        } catch (Exception ex) {
            // Exceptions from building the URL, the body or the connection go straight to the
            // listener as SDK_INTERNAL_EXCEPTION, without any status change.
            if (listener == null) {
                return;
            }
            listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, ex));
        }
    }

    @Override
    protected void onRequestError(int errorCode, String reason, Exception exception) {
        if (null == listener) {
            return;
        }

        // The error code and reason are turned into a result by the same resultFromHttpResult used
        // for normal responses.
        listener.onResult(MocaaApiResult.resultFromHttpResult(errorCode, reason, exception));
    }

    public enum LogTarget {
        Platform, Game
    }
}
