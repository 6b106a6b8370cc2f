/*
 * Wraps an ApiListener for disconnectPlayGameService: the result and request id go to
 * MocaaSDK.logResult first, then the unchanged result goes to the listener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class DisconnectPlayGameServiceCallback implements MocaaListener.ApiListener {
    final int requestId;
    final MocaaListener.ApiListener listener;

    DisconnectPlayGameServiceCallback(int requestId, MocaaListener.ApiListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaApiResult result) {
        // Concatenation renders a null result as "null", so logging does not block forwarding.
        MocaaSDK.logResult(requestId, "disconnectPlayGameService(" + result + ")");
        listener.onResult(result);
    }
}
