/*
 * Checks showBanner's stacking, order, logging and the "don't open today" tick through the host
 * and helpers of Screens. Banners are added to Server with a code, a page URL, a link and a
 * priority. closeEach walks the open pages from the top down, pressing close on each and recording
 * its URL, and bannerLogs reads back the type:id events that the server logged. The ids in those
 * events follow the order in which addBanner was called.
 */
package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class BannerTest extends Screens {
    /**
     * LOW and MID share the code BNT001, and HIGH alone uses BNT002.
     */
    static final String LOW = "https://cdn.example/low.png", HIGH = "https://cdn.example/high.html", MID = "https://cdn.example/mid.png";

    /** Opens the banners and closes them one by one, ticking "today" on the page named; returns the pages in the order seen. */
    List<String> showAndClose(String tickToday) {
        show(() -> MocaaSDK.showBanner(host.activity(), listener));
        return closeEach(tickToday);
    }

    List<String> closeEach(String tickToday) {
        List<String> seen = new ArrayList<>();
        // The loop ends once no web view is left on top.
        while (host.webView() != null) {
            String page = shadowOf(host.webView()).getLastLoadedUrl();
            seen.add(page);
            if (page.equals(tickToday)) {
                press(R.id.chkDontOpenToday);
            }
            press(R.id.btnCloseWindowBottom);
            // Waits until the page is gone or replaced, so the next pass doesn't record the same
            // page again.
            host.await(() -> host.webView() == null || !shadowOf(host.webView()).getLastLoadedUrl().equals(page), 20000);
        }
        // After the last page, exactly one close must have reached the listener and the game
        // activity must be back on top.
        assertTrue(host.await(() -> closed == 1 && host.top() == host.activity(), 20000));
        // Reset so that a second showAndClose in the same test counts from zero.
        closed = 0;
        return seen;
    }

    /** "event:banner id" of the banner logs the server got. */
    static List<String> bannerLogs() {
        // JSONException is turned into AssertionError, so this method needs no throws clause and
        // can be called inside host.await lambdas.
        List<String> events = new ArrayList<>();
        for (JSONObject log : Server.logs()) {
            if ("BANNER".equals(log.optString("secondary_code"))) {
                try {
                    JSONObject content = new JSONObject(log.getString("content"));
                    events.add(content.getString("type") + ":" + content.getJSONObject("ext").getInt("banner_id"));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return events;
    }

    @Test
    public void showBanner() {
        Server.reset();
        Server.addBanner("BNT001", LOW, "https://game.example/low", 1);
        Server.addBanner("BNT002", HIGH, "https://game.example/high", 9);
        Server.addBanner("BNT001", MID, "https://game.example/mid", 5);
        start();
        show(() -> MocaaSDK.showBanner(host.activity(), listener));
        // a tap on the store link of the banner on top leaves the app and is logged
        assertTrue(host.link("market://details?id=com.example.other"));
        // Id 1 is the first banner added, LOW, which is the one on top.
        assertTrue(host.await(() -> bannerLogs().contains("link:1"), 20000));
        assertEquals(Arrays.asList(LOW, MID, HIGH), closeEach(null));
        assertTrue(host.await(() -> bannerLogs().size() == 4, 20000));
        // The pages close in the order LOW, MID, HIGH, which are ids 1, 3 and 2; this matches the
        // order of addBanner calls.
        assertEquals(Arrays.asList("link:1", "close:1", "close:3", "close:2"), bannerLogs());
    }

    /** A device without the store app (starting what nothing takes throws, as on a device): the store link leaves the banner open. */
    @Test
    public void storeLinkWithoutTheStoreApp() {
        Server.reset();
        Server.addBanner("BNT001", LOW, "https://game.example/low", 1);
        start();
        // checkActivities(true) makes starting an intent that no activity takes throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        show(() -> MocaaSDK.showBanner(host.activity(), listener));
        assertTrue(host.link("market://details?id=com.example.other"));
        // LOW is still listed by closeEach, so the failed link left the banner open.
        assertEquals(Arrays.asList(LOW), closeEach(null));
    }

    /** The device rotates while the banners are open: none opens twice, and the last close still reaches the listener. */
    @Test
    public void bannersSurviveTheHostsRecreation() {
        Server.reset();
        Server.addBanner("BNT001", LOW, "https://game.example/low", 1);
        Server.addBanner("BNT001", MID, "https://game.example/mid", 5);
        start();
        show(() -> MocaaSDK.showBanner(host.activity(), listener));
        host.recreate(HostActivity.class);
        // Each page appears once after the recreation, so no banner was started a second time.
        assertEquals(Arrays.asList(LOW, MID), closeEach(null));
    }

    @Test
    public void bannersStartByPriorityAndTodayLeavesOneOut() {
        Server.reset();
        Server.addBanner("BNT001", LOW, "https://game.example/low", 1);
        Server.addBanner("BNT002", HIGH, "https://game.example/high", 9);
        Server.addBanner("BNT001", MID, "https://game.example/mid", 5);
        start();
        // started highest priority first, so the last started, the lowest, shows on top
        assertEquals(Arrays.asList(LOW, MID, HIGH), showAndClose(MID));
        // MID was ticked for today in the first round, so the second round shows only LOW and
        // HIGH.
        assertEquals(Arrays.asList(LOW, HIGH), showAndClose(null));
    }
}
