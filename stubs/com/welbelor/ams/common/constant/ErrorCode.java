// Stand-in for the AMS SDK's ErrorCode: its own error codes are this offset + 9000 + the platform code's last three digits (109109 = not initialized).
package com.welbelor.ams.common.constant;

public enum ErrorCode {
    AMS_ERROR_OFFSET(100000);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
