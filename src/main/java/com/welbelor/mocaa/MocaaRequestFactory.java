/*
 * Static helpers that construct the log and session request objects. They pass the activity, log
 * fields and listener straight through to LogApiRequest, LogDeviceRequest and LogSessionRequest.
 * Only the platform log helper branches, choosing a LogApiRequest constructor by the runtime type
 * of its content.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

/**
 * 각 요청에 필요한 파라매터를 이용하여 요청을 생성하는 클래스
 */
public class MocaaRequestFactory {
    /**
     * 게임 로그 전송 요청을 생성
     */
    public static LogApiRequest makeGameLogRequest(Activity activity, String content, String primaryCode, String secondaryCode, String level, MocaaListener.ApiListener listener) {
        return new LogApiRequest(LogApiRequest.LogTarget.Game, activity, content, primaryCode, secondaryCode, level, listener);
    }

    /**
     * 플랫폼 로그 전송 요청 ( JSONObject 또는 String )
     */
    public static <T> LogApiRequest makePlatformLogRequest(Activity activity, T content, String primaryCode, String secondaryCode, String level, MocaaListener.ApiListener listener) {
        // T is unchecked. A JSONObject takes the JSONObject constructor and anything else is cast
        // to String, so any other type throws ClassCastException, while null passes the cast and
        // reaches the String constructor as null.
        if(content instanceof JSONObject) {
            return new LogApiRequest(LogApiRequest.LogTarget.Platform, activity, (JSONObject)content, primaryCode, secondaryCode, level, listener);
        } else {
            return new LogApiRequest(LogApiRequest.LogTarget.Platform, activity, (String)content, primaryCode, secondaryCode, level, listener);
        }
    }
    
    public static LogDeviceRequest makeDeviceLogRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new LogDeviceRequest(activity, listener);
    }

    /**
     * 세션 모니터링을 수행 하는 요청을 생성
     */
    public static LogSessionRequest makeSessionMonitorRequest(MocaaListener.ApiListener listener){

        return new LogSessionRequest(listener);
    }
}
