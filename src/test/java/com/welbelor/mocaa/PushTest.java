/*
 * Exercises MocaaSDK's push features under Robolectric: device registration, tags, the four push
 * flags, and remote pushes that Host turns into notifications and taps. Every test first logs in a
 * guest through start(). Server jobs go through call(), and each test reads the MocaaApiResult
 * that Jobs.call hands back, or looks in Server.logs() for what the server recorded. The order of
 * steps inside a test matters: a device is registered before it is updated or deleted, and a push
 * is shown before it is tapped.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Push device and tags, push settings, and a remote push from FCM to the notification and its tap. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Replaced by every start(), so no test reuses another test's activity.
     */
    private Host host;

    /**
     * Initializes the SDK with the game's config and signs in as a guest, so the calls that follow
     * run for a logged-in account. The one-element array lets the listener lambda store its
     * result. The test fails if no answer comes within 20000 ms or the result code isn't 1.
     */
    private void start() {
        host = new Host();
        Jobs.initialize(host, GameActivity.config());
        MocaaApiResult[] login = {null};
        MocaaSDK.login(host.activity(), LoginProviderType.GUEST, (result, userId, message) -> login[0] = result);
        assertTrue(host.await(() -> login[0] != null, 20000));
        assertEquals(1, login[0].getResultCode());
    }

    /**
     * Hands a job that takes the listener to Jobs.call, together with this test's host.
     */
    private MocaaApiResult call(Consumer<MocaaListener.ApiListener> job) {
        return Jobs.call(host, job);
    }

    @Test
    public void registDeviceSendsTheFcmToken() throws Exception {
        start();
        MocaaApiResult result = call(l -> MocaaSDK.registDevice(host.activity(), l));
        assertEquals(1, result.getServerReturnCode());
        // The token is checked as non-empty first, so the equality below can't pass on two empty
        // tokens.
        assertFalse(FcmService.token().isEmpty());
        assertEquals(FcmService.token(), result.getResponse().getString("device_token"));
    }

    @Test
    public void updatePushDeviceLinksTheGameAccount() throws Exception {
        start();
        // A device is registered first so that updatePushDevice has a device to link to the
        // account.
        call(l -> MocaaSDK.registDevice(host.activity(), l));
        MocaaApiResult result = call(l -> MocaaSDK.updatePushDevice(host.activity(), l));
        assertEquals(1, result.getServerReturnCode());
        assertEquals(MocaaSDK.getGameAccountNo(), result.getResponse().getInt("game_account_no"));
    }

    @Test
    public void deleteDeviceRemovesTheRegisteredDevice() {
        start();
        call(l -> MocaaSDK.registDevice(host.activity(), l));
        assertEquals(1, call(l -> MocaaSDK.deleteDevice(host.activity(), l)).getServerReturnCode());
        // A second delete of the same device answers 90405 instead of 1, which shows that the
        // first delete really removed it.
        assertEquals(90405, call(l -> MocaaSDK.deleteDevice(host.activity(), l)).getServerReturnCode());
    }

    @Test
    public void registTagAddsToTheDevicesTags() throws Exception {
        start();
        // The first tag goes in on its own, so the second response must list both tags; this
        // proves that tags add up rather than replace each other.
        call(l -> MocaaSDK.registTag(host.activity(), "guild", l));
        MocaaApiResult result = call(l -> MocaaSDK.registTag(host.activity(), "raid", l));
        assertEquals(1, result.getServerReturnCode());
        String tags = result.getResponse().getJSONArray("tags").toString();
        // The tags string is the assertion message, so a failure shows what the server returned.
        // Matching on the quoted names avoids hits inside longer tag names.
        assertTrue(tags, tags.contains("\"guild\"") && tags.contains("\"raid\""));
    }

    @Test
    public void deleteTagRemovesIt() throws Exception {
        start();
        call(l -> MocaaSDK.registTag(host.activity(), "pvp", l));
        MocaaApiResult result = call(l -> MocaaSDK.deleteTag(host.activity(), "pvp", l));
        assertEquals(1, result.getServerReturnCode());
        // The list returned after the delete is the device's remaining tags, and it must no longer
        // hold the tag.
        assertFalse(result.getResponse().getJSONArray("tags").toString().contains("pvp"));
    }

    @Test
    public void setPushNotificationSavesTheFourFlagsOnTheServerAndTheDevice() throws Exception {
        start();
        // The flags go in the order push, game push, night push, custom push, which is the order
        // flags() prints them. The alternating pattern catches any two that get swapped.
        MocaaApiResult result = call(l -> MocaaSDK.setPushNotification(host.activity(), true, false, true, false, l));
        assertEquals(1, result.getServerReturnCode());
        assertEquals("true false true false", flags(result.getResponse()));
        // the device applies them: push and night push allowed, so a local push is accepted at any hour
        assertEquals(1, call(l -> MocaaSDK.setLocalPushNotification(host.activity(), "flags", "t", "m", 3600, null, l)).getResultCode());
    }

    @Test
    public void getPushNotificationReadsTheSavedFlags() throws Exception {
        start();
        // This is the mirror of the previous test's pattern, so a read that returned defaults or
        // another set of flags fails.
        call(l -> MocaaSDK.setPushNotification(host.activity(), false, true, false, true, l));
        MocaaApiResult result = call(l -> MocaaSDK.getPushNotification(host.activity(), null, l));
        assertEquals(1, result.getServerReturnCode());
        assertEquals("false true false true", flags(result.getResponse()));
    }

    @Test
    public void updatePushNotificationLinksTheSettingsToTheAccount() throws Exception {
        start();
        call(l -> MocaaSDK.setPushNotification(host.activity(), true, true, true, true, l));
        // The identity string is arbitrary; the check is that the response carries the logged-in
        // account's number.
        MocaaApiResult result = call(l -> MocaaSDK.updatePushNotification(host.activity(), "identity-1", l));
        assertEquals(1, result.getServerReturnCode());
        assertEquals(MocaaSDK.getGameAccountNo(), result.getResponse().getInt("game_account_no"));
    }

    /**
     * Joins the four flags with spaces in a fixed order. optBoolean gives false for a missing key,
     * so a missing field reads as false.
     */
    private static String flags(JSONObject r) {
        return r.optBoolean("push_allow") + " " + r.optBoolean("game_push_allow") + " " + r.optBoolean("night_push_allow") + " " + r.optBoolean("custom_push_allow");
    }

    /**
     * Builds the push data map from alternating key, value arguments; for example, push("title",
     * "Raid", "message", "x") gives {title=Raid, message=x}. With an odd count, pairs[i + 1]
     * throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    private static Map<String, String> push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    @Test
    public void aRemotePushIsShownAsANotificationOnItsChannel() {
        start();
        // host.push returns the Notification that the push produced, so its extras and channel can
        // be read directly.
        Notification shown = host.push(push("title", "Raid", "message", "The boss is up", "channel", "events"));
        assertEquals("Raid", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The boss is up", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("events", shown.getChannelId());
        NotificationManager nm = (NotificationManager) host.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel named in the data exists after the push, and its name is the same as its id.
        assertEquals("events", nm.getNotificationChannel("events").getName());
    }

    @Test
    public void aTappedPushSendsTheOpenLogAndDeliversItsDeepLink() throws Exception {
        start();
        // Every data value is a string; push_no and game_account_no come back as ints in the
        // checks below.
        host.push(push("title", "Gift", "message", "Open me", "push_no", "42", "deep_link", "ds://gift", "game_account_no", "7"));
        host.tapLastNotification();
        // The tap leaves the push on the activity's intent, which handlePushNotification reads to
        // answer with that push's number.
        MocaaApiResult opened = call(l -> MocaaSDK.handlePushNotification(host.activity(), host.activity().getIntent(), l));
        assertEquals(42, opened.getResponse().getInt("push_no"));
        assertTrue(standin.server.Server.logs().stream().anyMatch(log -> "/push/open".equals(log.optString("path")) && log.optInt("push_no") == 42));
        String[] link = {null};
        // The listener is set only after the push has been handled, yet the link still arrives. It
        // comes as game_account_no and deep_link joined by a space.
        MocaaSDK.setDeepLinkListener(host.activity(), (type, path) -> link[0] = type + " " + path);
        assertTrue(host.await(() -> link[0] != null, 20000));
        assertEquals("7 ds://gift", link[0]);
    }

    @Test
    public void aTappedOlderPushOpensWithItsOwnNumber() throws Exception {
        start();
        host.push(push("title", "One", "message", "first", "push_no", "1"));
        host.push(push("title", "Two", "message", "second", "push_no", "2"));
        // Index 0 is the first notification posted. The await on false only lets 200 ms pass so
        // that the tapped intent can reach the activity.
        host.notifications().get(0).contentIntent.send(); // the user taps the older one
        host.await(() -> false, 200);
        MocaaApiResult opened = call(l -> MocaaSDK.handlePushNotification(host.activity(), host.activity().getIntent(), l));
        // Number 1 rather than 2 proves that each notification carries its own push and not the
        // latest one.
        assertEquals(1, opened.getResponse().getInt("push_no"));
    }

    @Test
    public void eachPushIsShownWithinItsJobAndLeavesNoThreadBehind() {
        start();
        host.push(push("title", "A", "message", "a"));
        // The count is taken after the first push, so any thread that the first push starts once
        // is already counted; the later pushes must add none.
        int threads = Thread.getAllStackTraces().size();
        host.push(push("title", "B", "message", "b"));
        host.push(push("title", "C", "message", "c"));
        assertEquals(threads, Thread.getAllStackTraces().size());
    }
}
