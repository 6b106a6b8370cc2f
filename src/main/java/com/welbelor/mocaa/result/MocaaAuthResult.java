/*
 * An auth-flavoured result type. Its factories fix the success code at 1 and pass any other code,
 * with an optional error object, to MocaaResult.
 */
package com.welbelor.mocaa.result;

public class MocaaAuthResult extends MocaaResult {

    protected MocaaAuthResult(int resultCode, Object errorObject) {
        super(resultCode, errorObject);
    }

    public static MocaaAuthResult resultFromSuccess() {
        return new MocaaAuthResult(1, null);
    }

    public static MocaaAuthResult resultFromError(int resultCode, Object errorObject) {
        return new MocaaAuthResult(resultCode, errorObject);
    }

    public static MocaaAuthResult resultFromErrorCode(int resultCode) {
        return resultFromError(resultCode, null);
    }

    /**
     * Returns the code stored by MocaaResult; it is 1 after resultFromSuccess.
     */
    public int getAuthResultCode() {
        return mResultCode;
    }

    /**
     * Returns null for a success and for results made by resultFromErrorCode.
     */
    public Object getErrorObject() {
        return mErrorObject;
    }
}
