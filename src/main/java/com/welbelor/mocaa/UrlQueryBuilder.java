/*
 * Static helpers that build a percent-encoded query string from a map and handle expiry times in
 * milliseconds.
 */
package com.welbelor.mocaa;

import android.net.Uri;

import java.util.Map;

public class UrlQueryBuilder {
    public static String getQueryParameter(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        // A null map gives an empty string, and so does an empty map.
        if (params == null) {
            return "";
        }
        // Pairs are joined with & in the map's iteration order. A null value keeps the key with an
        // empty value, so {"a b":"x&y","k":null} gives a%20b=x%26y&k=.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(Uri.encode(entry.getKey())).append('=');
            if (entry.getValue() != null) {
                builder.append(Uri.encode(entry.getValue()));
            }
        }
        return builder.toString();
    }

    public static boolean isExpired(long expireAt) {
        // The check is inclusive: a time equal to now counts as expired.
        return expireAt <= System.currentTimeMillis();
    }

    public static long calcExpireAtTime(long expiresInSeconds) {
        // Converts seconds to milliseconds; for example, 3600 gives now plus 3,600,000.
        return System.currentTimeMillis() + expiresInSeconds * 1000L;
    }
}
