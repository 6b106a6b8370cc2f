/*
 * Checks how the "never" list (MocaaDoNotOpenNeverList) and the "today" list decide whether
 * showWebView and the popup host open a page. The today list lives in the WZDoNotOpenToday
 * preferences, as a URL mapped to a yyyyMMdd date. Entries there carry yesterday's date, so the
 * tests show that a stale today entry alone blocks nothing, while a never entry does. Lists are
 * keyed by the full page URL, including its encoded query.
 */
package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.MocaaSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/** The "do not open again" and "do not open today" lists, as the web view and the popup host consult them. */
@RunWith(RobolectricTestRunner.class)
public class DoNotOpenListsTest {
    /**
     * The base URL of the web pages, to which each test adds the page code and query.
     */
    private static final String WEB = "https://kr-mapi.nimbus.example/v4/web/";
    private Host host;

    /**
     * Initializes the SDK before each test and waits for its callback.
     */
    @Before
    public void start() {
        host = new Host();
        boolean[] done = {false};
        MocaaSDK.initialize(host.activity(), GameActivity.config(), (result, isOpen, message) -> done[0] = true);
        assertTrue(host.await(() -> done[0], 20000));
    }

    /** An entry put on the today list the day before, as yesterday's run would have left it. */
    private void listedYesterday(String url) {
        // Yesterday is now minus 86400000 ms, formatted as yyyyMMdd with Locale.US, which is the
        // form of a today entry.
        String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis() - 86400000L));
        host.activity().getSharedPreferences("WZDoNotOpenToday", Context.MODE_PRIVATE).edit().putString(url, yesterday).commit();
    }

    /** showWebView closes at once (true) or shows the page (false). */
    private boolean webViewClosesAtOnce(String code) {
        boolean[] closed = {false};
        HashMap<String, String> query = new HashMap<>();
        query.put("from", "main menu");
        MocaaSDK.showWebView(host.activity(), code, query, () -> closed[0] = true);
        // closed is read right after the call, so only a close made during the call counts as at
        // once. Otherwise the shown page is dismissed so that the next call starts clean.
        boolean atOnce = closed[0];
        if (!atOnce) MocaaSDK.dismissWebView();
        return atOnce;
    }

    @Test
    public void webViewSkipsListedPagesWithTheirQuery() {
        // The space in "main menu" is listed as %20, which matches the URL the web view builds
        // from the query; only yesterday's entry exists, so the page shows.
        listedYesterday(WEB + "event?from=main%20menu");
        assertFalse(webViewClosesAtOnce("event"));
        // faq is on the never list, and a stale today entry is added too, so the close comes from
        // the never list.
        MocaaDoNotOpenNeverList.getInstance(host.activity()).addURL(WEB + "faq?from=main%20menu");
        listedYesterday(WEB + "faq?from=main%20menu");
        assertTrue(webViewClosesAtOnce("faq"));
    }

    @Test
    public void popupHostSkipsListedPages() {
        boolean[] closed = {false};
        listedYesterday(WEB + "notice");
        MocaaSDK.showNotice(host.activity(), () -> closed[0] = true);
        // The notice with only yesterday's entry opens InAppBrowserActivity without calling the
        // listener.
        assertTrue(host.await(() -> host.top() instanceof InAppBrowserActivity, 20000));
        assertFalse(closed[0]);
        // Finished so that the event request starts from the game activity.
        host.top().finish();
        MocaaDoNotOpenNeverList.getInstance(host.activity()).addURL(WEB + "event");
        MocaaSDK.showEvent(host.activity(), () -> closed[0] = true);
        // Waited for, because the listener call may come after showEvent returns.
        assertTrue(host.await(() -> closed[0], 20000));
    }
}
