// Stand-in for the AMS SDK's ServerRegion: the region code the app names (e.g. "KR"), upper-cased.
package com.welbelor.ams.common.constant;

import java.util.Locale;

public final class ServerRegion {
    private final String code;

    private ServerRegion(String code) {
        this.code = code;
    }

    public static ServerRegion fromString(String region) {
        return new ServerRegion(region == null ? "" : region.trim().toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return code;
    }
}
