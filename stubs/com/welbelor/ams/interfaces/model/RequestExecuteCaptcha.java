// Stand-in for the AMS SDK's captcha request.
package com.welbelor.ams.interfaces.model;

import java.util.HashMap;

public class RequestExecuteCaptcha extends Request {
    public RequestExecuteCaptcha setGameAccountNo(int v) { put("gameAccountNo", v); return this; }
    public RequestExecuteCaptcha setProperty(HashMap<String, String> v) { put("property", v == null ? null : new HashMap<>(v)); return this; }
}
