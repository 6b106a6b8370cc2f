// Stand-in for the LINE SDK's LineApiResponseCode.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    /**
     * Lacks the SDK's SERVER_ERROR and NETWORK_ERROR.
     */
    SUCCESS, CANCEL, INTERNAL_ERROR
}
