package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.PopupType;
import com.welbelor.mocaa.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Server;

/** The pop-ups of HostActivity and InAppBrowserActivity: each opens the notice's page and closes back to its listener. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest extends Screens {
    @Test
    public void eachPopupOpensItsPageAndClosesToItsListener() {
        start();
        assertEquals(WEB + "notice", show(() -> MocaaSDK.showNotice(host.activity(), listener)));
        // a link on the page opens its target as written
        host.link("wmp://Link?url=https%3A%2F%2Fgame.example%2FShop%3Fitem%3DSword");
        assertEquals("https://game.example/Shop?item=Sword", shadowOf(host.webView()).getLastLoadedUrl());
        close(() -> press(R.id.btnCloseWindow));
        assertEquals(WEB + "event", show(() -> MocaaSDK.showEvent(host.activity(), listener)));
        close(() -> host.link("wmp://Close#"));
        assertEquals(WEB + "faq", show(() -> MocaaSDK.showPopup(PopupType.FAQ, host.activity(), null, listener)));
        close(() -> host.top().onBackPressed());
        assertEquals(WEB + "post", show(() -> MocaaSDK.showPostBox(host.activity(), listener)));
        close(() -> press(R.id.btnCloseWindow));
        HashMap<String, String> properties = new HashMap<>();
        properties.put("world", "3");
        // The properties map is appended to the community page as its query string.
        assertEquals(WEB + "community?world=3", show(() -> MocaaSDK.showCommunity(host.activity(), properties, listener)));
        close(() -> press(R.id.btnCloseWindow));
    }

    @Test
    public void showCS() {
        start();
        assertEquals(WEB + "cs", show(() -> MocaaSDK.showCS(host.activity(), listener)));
        // a link in a new window that no app on the device takes (starting it throws, as on a device): the page stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(host.newWindow("nosuchapp://open"));
        close(() -> press(R.id.btnCloseWindow));
        // Without the SSO config, showCS must never post to /login/MobileOauth; SsoPopupTest
        // checks the opposite case.
        assertTrue(Server.calls().stream().noneMatch(call -> call.endsWith("/login/MobileOauth")));
    }

    @Test
    public void doNotOpenTodayAndNeverKeepThePageShut() {
        start();
        // closed without a tick: it opens again
        show(() -> MocaaSDK.showEventWithOpenOptions(host.activity(), true, true, listener));
        close(() -> press(R.id.btnCloseWindowBottom));
        show(() -> MocaaSDK.showEventWithOpenOptions(host.activity(), true, true, listener));
        press(R.id.chkDontOpenToday);
        close(() -> press(R.id.btnCloseWindowBottom));
        // ticked today: the next call closes at once, whichever options it asks for
        assertNull(show(() -> MocaaSDK.showEvent(host.activity(), listener)));
        // Nothing was started: the game activity is still the top activity.
        assertEquals(host.activity(), host.top());

        show(() -> MocaaSDK.showNotice(host.activity(), listener));
        close(() -> host.link("wmp://Close#never=true"));
        // never=true on the Close link keeps the notice shut on the next call too.
        assertNull(show(() -> MocaaSDK.showNotice(host.activity(), listener)));
    }
}
