// Stand-in for the AMS SDK's OnInitListener callback.
package com.welbelor.ams.interfaces.listener;

import com.welbelor.ams.interfaces.model.ResultInit;

public interface OnInitListener {
    void onResult(ResultInit result);
}
