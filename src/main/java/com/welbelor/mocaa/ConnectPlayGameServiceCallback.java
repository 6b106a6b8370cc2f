/*
 * Wraps an ApiListener for connectPlayGameService: every result is first reported with its request
 * id to MocaaSDK.logResult, then handed to the listener unchanged.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class ConnectPlayGameServiceCallback implements MocaaListener.ApiListener {
    final int requestId;
    final MocaaListener.ApiListener listener;

    ConnectPlayGameServiceCallback(int requestId, MocaaListener.ApiListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaApiResult result) {
        // Plain concatenation, so a null result logs as "null" rather than throwing.
        MocaaSDK.logResult(requestId, "connectPlayGameService(" + result + ")");
        listener.onResult(result);
    }
}
