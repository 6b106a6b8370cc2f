/*
 * Wraps a CancelPartnerListener so each MocaaResult is first reported to MocaaSDK.logResult under
 * cancelPartner with the stored request id, then forwarded as is.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class CancelPartnerCallback implements MocaaListener.CancelPartnerListener {
    final int requestId;
    final MocaaListener.CancelPartnerListener listener;

    CancelPartnerCallback(int requestId, MocaaListener.CancelPartnerListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaResult result) {
        // Concatenation lets a null result still be logged, as "null".
        MocaaSDK.logResult(requestId, "cancelPartner(" + result + ")");
        listener.onResult(result);
    }
}
