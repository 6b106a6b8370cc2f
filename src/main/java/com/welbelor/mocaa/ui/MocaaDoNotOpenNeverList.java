/*
 * Keeps the URLs the user asked never to open again as true flags in a private preferences file;
 * every instance reads the same file, and a null URL is never stored and never found.
 */
package com.welbelor.mocaa.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class MocaaDoNotOpenNeverList {
    private final SharedPreferences mPrefs;

    private MocaaDoNotOpenNeverList(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("WZDoNotOpenNever", Context.MODE_PRIVATE);
    }

    public static MocaaDoNotOpenNeverList getInstance(Context context) {
        return new MocaaDoNotOpenNeverList(context);
    }

    public boolean containsURL(String url) {
        return url != null && mPrefs.getBoolean(url, false);
    }

    public void addURL(String url) {
        if (url != null) {
            // commit writes synchronously, so a containsURL call made right after addURL already
            // sees the flag.
            mPrefs.edit().putBoolean(url, true).commit();
        }
    }
}
