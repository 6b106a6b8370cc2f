// Stand-in for the AMS SDK's push hand-off result: success when the push answers a login notice it was told of.
package com.welbelor.ams.interfaces.model;

public class ResultReceivePush {
    private final boolean success;
    private final String reqId;
    private final String token;

    public ResultReceivePush(boolean success, String reqId, String token) {
        this.success = success;
        this.reqId = reqId;
        this.token = token;
    }

    public boolean isSuccess() { return success; }
    public String getReqId() { return reqId; }
    public String getToken() { return token; }
}
