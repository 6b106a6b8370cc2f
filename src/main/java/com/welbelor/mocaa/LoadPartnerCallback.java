/*
 * Wraps a LoadPartnerListener so each MocaaResult is reported with its request id under
 * loadPartner, then forwarded as the same object.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class LoadPartnerCallback implements MocaaListener.LoadPartnerListener {
    final int requestId;
    final MocaaListener.LoadPartnerListener listener;

    LoadPartnerCallback(int requestId, MocaaListener.LoadPartnerListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaResult result) {
        // Concatenation keeps a null result from throwing here.
        MocaaSDK.logResult(requestId, "loadPartner(" + result + ")");
        listener.onResult(result);
    }
}
