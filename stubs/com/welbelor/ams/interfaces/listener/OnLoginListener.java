// Stand-in for the AMS SDK's OnLoginListener callback.
package com.welbelor.ams.interfaces.listener;

public interface OnLoginListener {
    void onResult();
}
