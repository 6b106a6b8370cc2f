// Stand-in for the maker's AMS SDK entry point: keeps its init request and login notices, answers captchas from its input and hands pushes back.
package com.welbelor.ams;

import com.welbelor.ams.common.constant.ErrorCode;
import com.welbelor.ams.interfaces.listener.OnExecuteCaptchaListener;
import com.welbelor.ams.interfaces.listener.OnInitListener;
import com.welbelor.ams.interfaces.listener.OnLoginListener;
import com.welbelor.ams.interfaces.listener.OnReceivePushListener;
import com.welbelor.ams.interfaces.model.RequestExecuteCaptcha;
import com.welbelor.ams.interfaces.model.RequestInit;
import com.welbelor.ams.interfaces.model.RequestOnLogin;
import com.welbelor.ams.interfaces.model.RequestOnReceivePush;
import com.welbelor.ams.interfaces.model.ResultCaptcha;
import com.welbelor.ams.interfaces.model.ResultInit;
import com.welbelor.ams.interfaces.model.ResultReceivePush;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Sdk {
    private static RequestInit initRequest;
    private static final List<RequestOnLogin> loginNotices = new ArrayList<>();
    private static final Map<String, Long> loginTimes = new HashMap<>();
    private static final Map<Integer, String> captchaTokens = new HashMap<>();

    private static int error(int platformCode) {
        return ErrorCode.AMS_ERROR_OFFSET.value() + 9000 + platformCode % 1000;
    }

    private static boolean empty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static synchronized boolean isInit() {
        return initRequest != null;
    }

    public static void init(RequestInit request, OnInitListener listener) {
        ResultInit result;
        synchronized (Sdk.class) {
            if (request.get("activity") == null || empty(request.get("serviceCode")) || empty(request.get("serverMode"))) {
                result = new ResultInit(error(100108), "activity, serviceCode and serverMode are required");
            } else {
                initRequest = request;
                result = new ResultInit(1, "initialized " + request.get("serviceCode") + " " + request.get("serverMode") + " " + request.get("serverRegion"));
            }
        }
        listener.onResult(result);
    }

    public static void onLogin(RequestOnLogin request, OnLoginListener listener) {
        synchronized (Sdk.class) {
            loginNotices.add(request);
            loginTimes.put(String.valueOf(request.get("reqId")), System.currentTimeMillis());
        }
        listener.onResult();
    }

    public static void executeCaptcha(RequestExecuteCaptcha request, OnExecuteCaptchaListener listener) {
        ResultCaptcha result;
        synchronized (Sdk.class) {
            Object account = request.get("gameAccountNo");
            if (initRequest == null) {
                result = new ResultCaptcha(error(100109), false);
            } else if (request.get("activity") == null) {
                result = new ResultCaptcha(error(100108), false);
            } else if (!(account instanceof Integer) || (Integer) account <= 0) {
                result = new ResultCaptcha(error(100110), false);
            } else {
                Object property = request.get("property");
                String token = sha256(initRequest.get("serviceCode") + ":" + account + ":"
                        + (property == null ? "{}" : new TreeMap<>((Map<?, ?>) property)));
                boolean show = !token.equals(captchaTokens.put((Integer) account, token));
                result = new ResultCaptcha(1, show);
            }
        }
        listener.onResult(result);
    }

    /** A push is AMS's own when its req_id names a login notice that has not expired; anything else goes back unhandled. */
    public static void onReceivePush(RequestOnReceivePush request, OnReceivePushListener listener) {
        JSONObject data = (JSONObject) request.get("pushData");
        String reqId = data == null ? "" : data.optString("req_id");
        ResultReceivePush result = new ResultReceivePush(false, reqId, data == null ? "" : data.optString("token"));
        synchronized (Sdk.class) {
            for (RequestOnLogin notice : loginNotices) {
                Long time = loginTimes.get(reqId);
                Object minutes = notice.get("expiredMinute");
                if (reqId.equals(notice.get("reqId")) && time != null
                        && System.currentTimeMillis() - time <= (minutes instanceof Integer ? (Integer) minutes : 0) * 60000L) {
                    loginTimes.remove(reqId);
                    result = new ResultReceivePush(true, reqId, String.valueOf(notice.get("token")));
                    break;
                }
            }
        }
        listener.onResult(result);
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
