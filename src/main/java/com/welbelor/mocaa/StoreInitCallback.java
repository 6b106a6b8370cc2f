/*
 * Last step of the init chain. Whatever the store initialization returned, it sets the static
 * initialized flag from the saved maintenance result. It then reports that result, with its open
 * flag and message, to the listener given to initialize, and sends a device log request with no
 * listener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class StoreInitCallback implements MocaaListener.ApiListener {
    final PushRegistCallback pushRegistCallback;

    StoreInitCallback(PushRegistCallback pushRegistCallback) {
        this.pushRegistCallback = pushRegistCallback;
    }

    @Override
    public void onResult(final MocaaApiResult initResult) {
        MocaaSDKImp.initialized = pushRegistCallback.maintenanceResult.isSuccess();
        pushRegistCallback.registDeviceCallback.maintenanceCallback.initCallback.listener.onResult(
                pushRegistCallback.maintenanceResult,
                pushRegistCallback.maintenanceOpen,
                pushRegistCallback.maintenanceMessage
        );

        MocaaRequestFactory.makeDeviceLogRequest(
                pushRegistCallback.registDeviceCallback.maintenanceCallback.initCallback.activity,
                null
        ).request();
    }
}
