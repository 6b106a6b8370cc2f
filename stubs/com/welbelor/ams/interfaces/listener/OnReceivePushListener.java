// Stand-in for the AMS SDK's OnReceivePushListener callback.
package com.welbelor.ams.interfaces.listener;

import com.welbelor.ams.interfaces.model.ResultReceivePush;

public interface OnReceivePushListener {
    void onResult(ResultReceivePush result);
}
