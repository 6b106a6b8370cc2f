// Stand-in for the AMS SDK's init result.
package com.welbelor.ams.interfaces.model;

public class ResultInit {
    private final int code;
    private final String message;

    public ResultInit(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() { return code == 1; }
    public int getCode() { return code; }
    public String getMessage() { return message; }
}
