/*
 * Reports each checkMaintenance result with its request id to MocaaSDK.logResult, then passes the
 * same object on to the caller's ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class CheckMaintenanceCallback implements MocaaListener.ApiListener {
    final int requestId;
    final MocaaListener.ApiListener listener;

    CheckMaintenanceCallback(int requestId, MocaaListener.ApiListener listener) {
        this.requestId = requestId;
        this.listener = listener;
    }

    @Override
    public void onResult(MocaaApiResult result) {
        // result must be non-null, since toString() would throw before the listener call.
        MocaaSDK.logResult(requestId, "checkMaintenance(" + result.toString() + ")");
        listener.onResult(result);
    }
}
