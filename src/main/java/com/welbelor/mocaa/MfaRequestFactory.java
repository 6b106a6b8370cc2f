/*
 * Builds a CheckMfaApiTask for the activity and listener and returns it to the caller.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

class MfaRequestFactory {
    static CheckMfaApiTask makeMFARequest(Activity activity, MocaaListener.ApiListener listener) {
        return new CheckMfaApiTask(activity, listener);
    }
}
