// Stand-in for Samsung IAP's HelperDefine: the operation modes of IapHelper.
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
    /**
     * Lacks Samsung IAP's OPERATION_MODE_TEST_FAILURE.
     */
    public enum OperationMode {
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST
    }
}
