/*
 * Filters the final result of a multi-partner login before it reaches the caller's listener. Codes
 * 1, 100204 and 100207 pass through with their data strings. Any other code is logged and replaced
 * with 100207 if a login happened before, else 100204, and the data and extra strings become null.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class LoginResultWrapper implements MocaaListener.LoginApiListener {
    final LoginCheckListener loginCheckListener;
    final MocaaListener.LoginApiListener listener;

    LoginResultWrapper(LoginCheckListener loginCheckListener, MocaaListener.LoginApiListener listener) {
        this.loginCheckListener = loginCheckListener;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaApiResult result, String data, String extra) {
        int errorCode = result.getResultCode();
        if (errorCode != 1 &&
                errorCode != 100204 &&
                errorCode != 100207) {
            MocaaLog.logException(MocaaSDKImp.TAG, "Uncategoraze ErrorCode = " + result.getResultCode());
            // getWasLogin on the shared config picks the code, as LoginCheckListener does when no
            // partner is usable.
            if (loginCheckListener.sdk.getConfig().getWasLogin()) {
                listener.onResult(MocaaApiResult.resultFromErrorCode(100207), null, null);
            } else {
                listener.onResult(MocaaApiResult.resultFromErrorCode(100204), null, null);
            }
        } else {
            listener.onResult(result, data, extra);
        }
    }
}
