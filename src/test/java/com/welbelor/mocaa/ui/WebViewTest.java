/*
 * Tests the SDK's own web views through the Screens helpers. Overlay community and billing_online
 * pages carry a wznonce parameter and leave the game activity on top. A code registered with
 * #modal opens ModalWebViewActivity instead, and a code the server does not know closes at once
 * with no page. Codes are registered with Server.addCustomUrl before start, which initializes the
 * SDK. Further tests cover the opacity bar, pinned shortcuts, close-for-today on the overlay, and
 * deep links from the page or from notifyDeepLink.
 */
package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ShortcutManager;
import android.widget.SeekBar;

import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Server;

/** The SDK's own web view (WebViewManager), over the game or in ModalWebViewActivity, and deep links. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends Screens {
    @Test
    public void showOverlayCommunity() {
        start();
        float[] opacity = {-1};
        MocaaSDK.setWebViewOpacityListener(host.activity(), (touchable, alpha) -> opacity[0] = alpha);
        HashMap<String, String> properties = new HashMap<>();
        properties.put("world", "3");
        // The world property comes before the wznonce parameter, so only the prefix is fixed.
        assertTrue(show(() -> MocaaSDK.showOverlayCommunity(host.activity(), properties, listener)).startsWith(WEB + "community?world=3&wznonce="));
        assertEquals(host.activity(), host.top());
        // the user slides the opacity bar
        ((SeekBar) host.activity().findViewById(R.id.seek)).setProgress(102);
        assertEquals(0.4f, opacity[0], 0.001f);
        // a link in a new window that no app on the device takes (starting it throws, as on a device): the page stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(host.newWindow("nosuchapp://open"));
        close(() -> assertTrue(MocaaSDK.dismissWebView()));
        // Once the overlay is gone there is nothing to dismiss, so a second call returns false.
        assertFalse(MocaaSDK.dismissWebView());
    }

    @Test
    public void showWebViewByCode() {
        // The custom code inapp points at Shop?v=in, which the second half of this test opens.
        Server.addCustomUrl("inapp", "Shop?v=in");
        start();
        assertTrue(show(() -> MocaaSDK.showWebView(host.activity(), "billing_online", null, listener)).startsWith(WEB + "billing_online?wznonce="));
        assertEquals(host.activity(), host.top());
        // a link on the page opens its target as written
        host.link("wmp://Link?url=https%3A%2F%2Fgame.example%2FShop%3Fitem%3DSword");
        assertEquals("https://game.example/Shop?item=Sword", shadowOf(host.webView()).getLastLoadedUrl());
        close(() -> host.link("wmp://Close#"));
        // a code whose page asks for the app's web view (v=in) shows it
        assertEquals(WEB + "Shop", show(() -> MocaaSDK.showWebView(host.activity(), "inapp", null, listener)));
        close(() -> host.link("wmp://Close#"));
    }

    /** The page asks for a home screen shortcut: it opens the link as given, also when its icon can't be fetched. */
    @Test
    public void shortcutKeepsItsLink() {
        start();
        show(() -> MocaaSDK.showWebView(host.activity(), "billing_online", null, listener));
        host.link("wmp://CreateShortCut#{\"app_name\":\"DS\",\"icon_full_path\":\"https://cdn.example/Icon.png\",\"link_url\":\"https://game.example/Event?code=AbC\"}");
        ShortcutManager shortcuts = host.activity().getSystemService(ShortcutManager.class);
        // The test polls with await because the pinned shortcut does not exist yet when the link
        // call returns.
        assertTrue(host.await(() -> !shortcuts.getPinnedShortcuts().isEmpty(), 20000));
        assertEquals("https://game.example/Event?code=AbC", shortcuts.getPinnedShortcuts().get(0).getIntent().getDataString());
    }

    @Test
    public void showWebViewByAModalCode() {
        Server.addCustomUrl("shop", "shop#modal");
        start();
        String page = show(() -> MocaaSDK.showWebView(host.activity(), "shop", null, listener));
        assertTrue(host.top() instanceof ModalWebViewActivity);
        // The URL is passed as the failure message; the #modal fragment stays after the wznonce
        // query.
        assertTrue(page, page.startsWith(WEB + "shop?wznonce=") && page.endsWith("#modal"));
        close(() -> host.link("wmp://Close#"));
        // back closes it as well
        show(() -> MocaaSDK.showWebView(host.activity(), "shop", null, listener));
        close(host::back);
        // so it does after the device rotated
        show(() -> MocaaSDK.showWebView(host.activity(), "shop", null, listener));
        // The activity is rebuilt as on rotation, and the Close link must still reach the listener
        // exactly once.
        host.recreate(ModalWebViewActivity.class);
        close(() -> host.link("wmp://Close#"));
    }

    @Test
    public void showWebViewByACodeTheNoticeDoesNotKnow() {
        start();
        assertNull(show(() -> MocaaSDK.showWebView(host.activity(), "nosuchcode", null, listener)));
        // The unknown code called the listener once without any page, and the counter started at 0
        // in this test.
        assertEquals(1, closed);
    }

    @Test
    public void overlayClosedForTodayStaysShut() {
        start();
        show(() -> MocaaSDK.showOverlayCommunity(host.activity(), null, listener));
        // today=true on the overlay's Close link has the same effect as the tick on the event
        // pop-up.
        close(() -> host.link("wmp://Close#today=true"));
        assertNull(show(() -> MocaaSDK.showOverlayCommunity(host.activity(), null, listener)));
    }

    @Test
    public void deepLinkFromThePageReachesTheListener() {
        start();
        String[] link = {null};
        MocaaSDK.setDeepLinkListener(host.activity(), (gameAccountNo, path) -> link[0] = path);
        show(() -> MocaaSDK.showNotice(host.activity(), listener));
        close(() -> host.link("wmp://deeplink#stage=3"));
        // The path handed to the deep link listener is the fragment after the #.
        assertEquals("stage=3", link[0]);

        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("deep_link", "wmp://deeplink#shop");
        MocaaSDK.notifyDeepLink(parameters);
        assertTrue(host.await(() -> "shop".equals(link[0]), 20000));
    }
}
