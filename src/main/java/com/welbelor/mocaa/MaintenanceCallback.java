/*
 * Receives the maintenance check result and chooses between the rest of initialization and the
 * closed-service path. An I/O failure of the check counts as open, so a check that could not
 * complete does not block start-up.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class MaintenanceCallback implements MocaaListener.InitializeListener {
    final InitCallback initCallback;

    MaintenanceCallback(InitCallback initCallback) {
        this.initCallback = initCallback;
    }

    @Override
    public void onResult(final MocaaResult initResult, final boolean isOpen, final String message) {
        MocaaSDKImp sdk = initCallback.sdk;
        if(initResult.getResultCode() == MocaaError.SDK_MAINTENANCE_IO_ERROR || isOpen) {
            sdk.setPushWakeUpDuration(sdk.config.getPushNotificationWakeUpDurationTime());
            sdk.handleLaunchIntent(initCallback.activity);

            sdk.loadNoticeAndInit(initCallback.activity, new RegistDeviceCallback(this));
        } else {
            // The closed case runs MaintenanceClosedRunnable on the UI thread of the activity
            // saved by initialize, with the check result and message.
            sdk.activity.runOnUiThread(new MaintenanceClosedRunnable(this, initResult, message));
        }
    }
}
