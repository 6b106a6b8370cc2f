/*
 * Relays setPushNotification results: each is labelled and keyed by request id for
 * MocaaSDK.logResult, then forwarded unchanged to the wrapped ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class SetPushNotificationCallback implements MocaaListener.ApiListener {
    final int requestId;
    final MocaaListener.ApiListener listener;

    SetPushNotificationCallback(int requestId, MocaaListener.ApiListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaApiResult result) {
        // toString() requires result to be non-null.
        MocaaSDK.logResult(requestId, "setPushNotification(" + result.toString() + ")");
        listener.onResult(result);
    }
}
