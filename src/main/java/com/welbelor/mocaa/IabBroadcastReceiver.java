/*
 * Receives a broadcast and only writes its intent action to the debug log under the billing
 * module's tag; no SDK state is read or changed.
 */
package com.welbelor.mocaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The purchases themselves reach PlayStoreBillingProvider through the billing client's listener.
        MocaaLog.logDebug(MocaaLog.MocaaModule.MocaaBilling.toString(), "IabBroadcastReceiver : " + intent.getAction());
    }
}
