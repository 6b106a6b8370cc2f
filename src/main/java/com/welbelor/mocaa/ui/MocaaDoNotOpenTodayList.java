/*
 * Keeps the URLs not to be opened again today by storing the current day's date string under each
 * URL in a private preferences file. containsURL matches only when the stored string equals the
 * current one, so an entry stops counting once the day changes, though it is never removed.
 */
package com.welbelor.mocaa.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MocaaDoNotOpenTodayList {
    private final SharedPreferences mPrefs;

    private MocaaDoNotOpenTodayList(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("WZDoNotOpenToday", Context.MODE_PRIVATE);
    }

    public static MocaaDoNotOpenTodayList getInstance(Context context) {
        return new MocaaDoNotOpenTodayList(context);
    }

    private static String today() {
        // Eight-digit year, month and day in the default time zone; Locale.US keeps the digits
        // ASCII, so a stored string and a new one compare equal.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public boolean containsURL(String url) {
        return url != null && today().equals(mPrefs.getString(url, null));
    }

    public void addURL(String url) {
        if (url != null) {
            mPrefs.edit().putString(url, today()).commit();
        }
    }
}
