/*
 * Wraps a caller's ApiListener: each addPartner result goes, with the stored request id, to
 * MocaaSDK.logResult and is then passed unchanged to that listener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class AddPartnerCallback implements MocaaListener.ApiListener {
    final int requestId;
    final MocaaListener.ApiListener listener;

    AddPartnerCallback(int requestId, MocaaListener.ApiListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaApiResult result) {
        // String concatenation turns a null result into the text "null" here instead of throwing.
        MocaaSDK.logResult(requestId, "addPartner(" + result + ")");
        listener.onResult(result);
    }
}
