/*
 * Share one flow among the screen tests. start builds a Host, initializes MocaaSDK on its activity
 * and waits for success. show and close then compare the listener's counter with a snapshot taken
 * before their action, so start must come first.
 */
package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.result.MocaaListener;

/** What the screen tests share: the device, the SDK initialized on it, and the user's part. */
abstract class Screens {
    static final String WEB = "https://kr-mapi.nimbus.example/v4/web/";
    Host host;
    int closed;
    /**
     * Every closing reported to the SDK's pop-up listener bumps this counter; JUnit makes a fresh
     * test instance per method, so each test starts from 0.
     */
    final MocaaListener.PopupListener listener = () -> closed++;

    void start() {
        host = new Host();
        // A one-element array, because the callback lambda can only capture an effectively final
        // variable.
        boolean[] ready = {false};
        MocaaSDK.initialize(host.activity(), GameActivity.config(), (result, maintained, info) -> ready[0] = result.isSuccess());
        assertTrue(host.await(() -> ready[0], 20000));
    }

    /** Runs the job; returns the page its screen shows, or null when it closed at once. */
    String show(Runnable job) {
        int before = closed;
        job.run();
        // Ends on either outcome, so a screen that closes without showing a page still passes the
        // wait.
        assertTrue(host.await(() -> host.webView() != null || closed > before, 20000));
        return host.webView() == null ? null : shadowOf(host.webView()).getLastLoadedUrl();
    }

    /** The user closes the screen; the listener hears it once and the game is on top again. */
    void close(Runnable how) {
        int before = closed;
        how.run();
        assertTrue(host.await(() -> closed > before && host.top() == host.activity() && host.webView() == null, 20000));
        // The wait above only proves at least one closing; this catches a second call to the
        // listener.
        assertEquals(before + 1, closed);
    }

    void press(int id) {
        host.top().findViewById(id).performClick();
    }

}
