// Stand-in for Samsung IAP's HelperUtil: the stand-in Galaxy Store is always installed, so the package check answers 0 (ready).
package com.samsung.android.sdk.iap.lib.helper;

import android.app.Activity;

public class HelperUtil {
    /**
     * Samsung IAP answers nonzero when Galaxy Store is missing.
     */
    public static int checkAppsPackage(Activity activity) {
        return 0;
    }
}
