/*
 * Passes each result to MocaaSDK.logResult under the addPartner label, keyed by the stored request
 * id, then forwards the same object to the wrapped ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class AddPartnerRetryCallback implements MocaaListener.ApiListener {
    final int requestId;
    final MocaaListener.ApiListener listener;

    AddPartnerRetryCallback(int requestId, MocaaListener.ApiListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaApiResult result) {
        // The logging call runs first, so the listener sees the result only after it returns.
        MocaaSDK.logResult(requestId, "addPartner(" + result + ")");
        listener.onResult(result);
    }
}
