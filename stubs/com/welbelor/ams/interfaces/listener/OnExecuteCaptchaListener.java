// Stand-in for the AMS SDK's OnExecuteCaptchaListener callback.
package com.welbelor.ams.interfaces.listener;

import com.welbelor.ams.interfaces.model.ResultCaptcha;

public interface OnExecuteCaptchaListener {
    void onResult(ResultCaptcha result);
}
