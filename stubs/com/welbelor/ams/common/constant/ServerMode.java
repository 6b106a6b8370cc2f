// Stand-in for the AMS SDK's ServerMode.
package com.welbelor.ams.common.constant;

public enum ServerMode {
    LIVE, ALPHA
}
