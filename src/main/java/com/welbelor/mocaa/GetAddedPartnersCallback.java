/*
 * Wraps an ApiListener for getAddedPartners: the result is first reported with the request id to
 * MocaaSDK.logResult, then forwarded untouched.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class GetAddedPartnersCallback implements MocaaListener.ApiListener {
    final int requestId;
    final MocaaListener.ApiListener listener;

    GetAddedPartnersCallback(int requestId, MocaaListener.ApiListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaApiResult result) {
        // Concatenation lets a null result be logged as "null".
        MocaaSDK.logResult(requestId, "getAddedPartners(" + result + ")");
        listener.onResult(result);
    }
}
