// Stand-in for the AMS SDK's login notice request.
package com.welbelor.ams.interfaces.model;

public class RequestOnLogin extends Request {
    public RequestOnLogin setExpiredMinute(int v) { put("expiredMinute", v); return this; }
    public RequestOnLogin setReqId(String v) { put("reqId", v); return this; }
    public RequestOnLogin setToken(String v) { put("token", v); return this; }
}
