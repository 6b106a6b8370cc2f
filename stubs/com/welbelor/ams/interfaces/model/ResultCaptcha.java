// Stand-in for the AMS SDK's captcha result.
package com.welbelor.ams.interfaces.model;

public class ResultCaptcha {
    private final int code;
    private final boolean isShow;

    public ResultCaptcha(int code, boolean isShow) {
        this.code = code;
        this.isShow = isShow;
    }

    public int getCode() { return code; }
    public boolean getIsShow() { return isShow; }
}
