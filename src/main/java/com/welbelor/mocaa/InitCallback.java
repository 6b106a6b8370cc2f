/*
 * Continues initialize once MocaaDevice calls back. It publishes the cached UUID and the
 * advertising ID as OrangeSdkProxy attributes, then runs the maintenance check. The check's result
 * goes to a MaintenanceCallback, which keeps this object for the sdk, activity and listener. An
 * exception thrown while these steps start is reported at once with isOpen false and a null
 * message.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class InitCallback implements MocaaDevice.ResultCallback {
    final MocaaSDKImp sdk;
    final Activity activity;
    final MocaaListener.InitializeListener listener;

    InitCallback(MocaaSDKImp sdk, Activity activity, MocaaListener.InitializeListener listener) {
        this.sdk = sdk;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onResult() {
        try {
            OrangeSdkProxy.setAttribute("mocaa.uuid", MocaaDevice.getCachedUUID());
            OrangeSdkProxy.setAttribute("orange.adid", MocaaDevice.getAdvertisingId());

            // The check runs in live mode only when the server mode is exactly SERVER_LIVE; a null
            // mode counts as not live.
            MocaaMaintenance mocaaMaintenance = new MocaaMaintenance(
                "SERVER_LIVE".equals(sdk.config.getServerMode())
            );

            mocaaMaintenance.check(
                    activity,
                    sdk.config,
                    new MaintenanceCallback(this)
            );
        } catch(Exception e) {
            MocaaLog.logException(MocaaSDKImp.TAG, e);
            listener.onResult(MocaaResult.resultFromException(e), false, null);
        }
    }
}
