// Stand-in for the AMS SDK's push hand-off request.
package com.welbelor.ams.interfaces.model;

import org.json.JSONObject;

public class RequestOnReceivePush extends Request {
    public RequestOnReceivePush setPushData(JSONObject v) { put("pushData", v); return this; }
}
