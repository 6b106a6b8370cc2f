// Stand-in for the AMS SDK's init request.
package com.welbelor.ams.interfaces.model;

import com.welbelor.ams.common.constant.ServerMode;
import com.welbelor.ams.common.constant.ServerRegion;

public class RequestInit extends Request {
    public RequestInit setServiceCode(String v) { put("serviceCode", v); return this; }
    public RequestInit setServerMode(ServerMode v) { put("serverMode", v); return this; }
    public RequestInit setServerRegion(ServerRegion v) { put("serverRegion", v); return this; }
    public RequestInit setOAuthClientId(String v) { put("oauthClientId", v); return this; }
    public RequestInit setOAuthClientSecret(String v) { put("oauthClientSecret", v); return this; }
    public RequestInit setUUID(String v) { put("uuid", v); return this; }
    public RequestInit setADID(String v) { put("adid", v); return this; }
    public RequestInit setCountry(String v) { put("country", v); return this; }
    public RequestInit setLanguage(String v) { put("language", v); return this; }
    public RequestInit setClientIp(String v) { put("clientIp", v); return this; }
}
