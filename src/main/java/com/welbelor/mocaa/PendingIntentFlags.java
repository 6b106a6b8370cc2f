/*
 * Adds a mutability flag to the caller's PendingIntent flags. The result is immutable by default
 * and mutable only when the caller asks for it.
 */
package com.welbelor.mocaa;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentFlags {
    public static int getPendingIntentFlag(int flags) {
        return getPendingIntentFlag(flags, false);
    }

    public static int getPendingIntentFlag(int flags, boolean mutable) {
        if (mutable) {
            // FLAG_MUTABLE is ORed in only from Android S. Older versions get the flags back
            // unchanged.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_MUTABLE : flags;
        }
        // From Android M, FLAG_IMMUTABLE is added to whatever flags were passed, so existing bits
        // are kept.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
