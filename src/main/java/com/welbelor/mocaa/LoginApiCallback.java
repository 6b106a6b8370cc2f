/*
 * Wraps a LoginApiListener: the result is reported under the login label with the request id, then
 * result, userId and email are all forwarded unchanged.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class LoginApiCallback implements MocaaListener.LoginApiListener {
    final int requestId;
    final MocaaListener.LoginApiListener listener;

    LoginApiCallback(int requestId, MocaaListener.LoginApiListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaApiResult result, String userId, String email) {
        // Only the result goes into the log text, and concatenation renders a null one as "null".
        MocaaSDK.logResult(requestId, "login(" + result + ")");
        listener.onResult(result, userId, email);
    }
}
