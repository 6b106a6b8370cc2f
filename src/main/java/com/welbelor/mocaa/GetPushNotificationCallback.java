/*
 * Relays getPushNotification results: each one is labelled and keyed by request id for
 * MocaaSDK.logResult, then passed to the caller's ApiListener unchanged.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class GetPushNotificationCallback implements MocaaListener.ApiListener {
    final int requestId;
    final MocaaListener.ApiListener listener;

    GetPushNotificationCallback(int requestId, MocaaListener.ApiListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaApiResult result) {
        // A null result throws in toString() before it is forwarded.
        MocaaSDK.logResult(requestId, "getPushNotification(" + result.toString() + ")");
        listener.onResult(result);
    }
}
