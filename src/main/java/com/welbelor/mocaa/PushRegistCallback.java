/*
 * Takes over the init chain after push registration. It saves a successful, non-empty push token
 * into the config, sets the device country code from the config, and starts the store. A failed
 * push registration does not stop initialization. The maintenance result, open flag and message
 * travel unchanged to StoreInitCallback, which reports them.
 */
package com.welbelor.mocaa;

import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class PushRegistCallback implements MocaaListener.PushRegistListener {
    final RegistDeviceCallback registDeviceCallback;
    final MocaaResult maintenanceResult;
    final boolean maintenanceOpen;
    final String maintenanceMessage;

    PushRegistCallback(RegistDeviceCallback registDeviceCallback, MocaaResult initResult, boolean isOpen, String message) {
        this.registDeviceCallback = registDeviceCallback;
        this.maintenanceResult = initResult;
        this.maintenanceOpen = isOpen;
        this.maintenanceMessage = message;
    }

    @Override
    public void onResult(final MocaaResult pushResult, final String gcmId) {
        InitCallback initCallback = registDeviceCallback.maintenanceCallback.initCallback;
        if(pushResult.isSuccess() && !TextUtils.isEmpty(gcmId)) {
            initCallback.sdk.config.setDeviceToken(gcmId);
        }

        MocaaDevice.setCountryCode(initCallback.sdk.config.getCountryCode());

        final MocaaListener.ApiListener storeListener = new StoreInitCallback(this);

        initCallback.sdk.storeHelper.initStore(
                initCallback.activity,
                initCallback.sdk.config.getStoreTypeName(),
                storeListener
        );
    }
}
