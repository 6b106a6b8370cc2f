/*
 * Relays login replies to a LoginApiListener after sending the result and request id to
 * MocaaSDK.logResult; userId and email are forwarded but not logged.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class LoginCallback implements MocaaListener.LoginApiListener {
    final int requestId;
    final MocaaListener.LoginApiListener listener;

    LoginCallback(int requestId, MocaaListener.LoginApiListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaApiResult result, String userId, String email) {
        // Concatenation means a null result does not stop forwarding.
        MocaaSDK.logResult(requestId, "login(" + result + ")");
        listener.onResult(result, userId, email);
    }
}
