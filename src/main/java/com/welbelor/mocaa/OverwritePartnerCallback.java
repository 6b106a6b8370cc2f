/*
 * Wraps an ApiListener for overwritePartner: the result and request id go to MocaaSDK.logResult
 * first, then the same result reaches the listener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class OverwritePartnerCallback implements MocaaListener.ApiListener {
    final int requestId;
    final MocaaListener.ApiListener listener;

    OverwritePartnerCallback(int requestId, MocaaListener.ApiListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaApiResult result) {
        // Concatenation turns a null result into "null" rather than throwing.
        MocaaSDK.logResult(requestId, "overwritePartner(" + result + ")");
        listener.onResult(result);
    }
}
