/*
 * Continues start-up once initialization reports back. It reaches the SDK and activity through
 * maintenanceCallback.initCallback, initializes pgsManager when a client id is configured, then
 * starts device registration with localPushManager, carrying the init result, isOpen flag and
 * message along.
 */
package com.welbelor.mocaa;

import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class RegistDeviceCallback implements MocaaListener.InitializeListener {
    final MaintenanceCallback maintenanceCallback;

    RegistDeviceCallback(MaintenanceCallback maintenanceCallback) {
        this.maintenanceCallback = maintenanceCallback;
    }

    @Override
    public void onResult(final MocaaResult initResult, final boolean isOpen, final String message) {
        InitCallback initCallback = maintenanceCallback.initCallback;
        MocaaSDKImp sdk = initCallback.sdk;
        String gpgsClientId  = sdk.config.getClientConfig().getString("GOOGLE_CLIENT_ID", "");
        // TextUtils.isEmpty treats null and "" alike, so an absent GOOGLE_CLIENT_ID, read with a
        // default of "", skips pgsManager setup.
        if (!TextUtils.isEmpty(gpgsClientId)) {
            sdk.pgsManager.initialize(initCallback.activity, gpgsClientId);
        }

        // This runs whether or not pgsManager was set up; the three init values go into
        // PushRegistCallback together with this callback.
        sdk.localPushManager.registDevice(initCallback.activity, new PushRegistCallback(this, initResult, isOpen, message));
    }
}
