/*
 * Robolectric tests that drive local push scheduling through MocaaSDK and check the results on the
 * alarms Host reports and on the id and detail lists the SDK returns. Each test first calls start,
 * which builds a Host, initializes through Jobs and allows push, because scheduling is refused
 * while push is off. The helpers schedule, ids and alarm wrap the SDK calls. The alarm helper
 * finds a push's alarm by the push_id extra saved in its PendingIntent, so assertions can compare
 * trigger times, window lengths and whether an alarm exists. Later tests change the push flags,
 * wait for alarms to go and simulate a boot.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Build;

import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.function.Consumer;

/** Local pushes: schedule, list, cancel, the alarm firing through LpaBroadcastReceiver, the settings that cancel them, boot. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    /**
     * Set afresh by start in each test; every helper reads it, so start must run before any of
     * them.
     */
    private Host host;

    /** Initializes and sets the push flags (local pushes are refused until push is allowed). */
    private void start(boolean night) {
        host = new Host();
        Jobs.initialize(host, GameActivity.config());
        allow(true, night);
    }

    private void allow(boolean push, boolean night) {
        // Passes push in the second position and night in the fourth, with the other two flags
        // fixed at true, and requires server return code 1.
        assertEquals(1, call(l -> MocaaSDK.setPushNotification(host.activity(), push, true, night, true, l)).getServerReturnCode());
    }

    private MocaaApiResult call(Consumer<MocaaListener.ApiListener> job) {
        return Jobs.call(host, job);
    }

    private int schedule(String id, int delaySeconds) {
        // The title and message are built from the id, e.g. "Title a1" and "Message a1", and null
        // goes in the SDK's sixth argument; returns the result code, 1 when accepted.
        return call(l -> MocaaSDK.setLocalPushNotification(host.activity(), id, "Title " + id, "Message " + id, delaySeconds, null, l)).getResultCode();
    }

    private String ids() throws Exception {
        // Returns the push_ids array as JSON text, so callers test membership by searching for the
        // quoted id, e.g. "b1" with its quotes.
        return call(l -> MocaaSDK.localPushIDList(host.activity(), l)).getResponse().getJSONArray("push_ids").toString();
    }

    /** The alarm of a push id, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String id) {
        // Takes the first alarm whose PendingIntent's saved intent has a matching push_id extra;
        // null means no alarm for that id is set.
        return host.alarms().stream().filter(a -> id.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("push_id"))).findFirst().orElse(null);
    }

    @Test
    public void setLocalPushNotificationArmsAnAlarmForEachPush() {
        start(true);
        // Taken before scheduling, so each offset is checked with 5000 ms of slack: a 600 s delay
        // must trigger 600 000 ms after now, give or take 5000.
        long now = System.currentTimeMillis();
        assertEquals(1, schedule("a1", 600));
        assertEquals(1, schedule("a2", 1200));
        assertEquals(600_000, alarm("a1").getTriggerAtMs() - now, 5000);
        assertEquals(1_200_000, alarm("a2").getTriggerAtMs() - now, 5000);
        ShadowAlarmManager.setCanScheduleExactAlarms(false); // an Android 12 device that does not permit exact alarms
        // Runs the scheduling as Android 12 (S) with exact alarms refused; the finally sets
        // SDK_INT to VANILLA_ICE_CREAM even if scheduling throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S);
        try {
            assertEquals(1, schedule("a3", 600));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // The push is still accepted, but its alarm has the window Robolectric records for an
        // inexact, heuristic alarm.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm("a3").getWindowLengthMs());
    }

    @Test
    public void localPushIdListNamesTheScheduledPushes() throws Exception {
        start(true);
        schedule("b1", 600);
        schedule("b2", 600);
        assertTrue(ids().contains("\"b1\"") && ids().contains("\"b2\""));
    }

    @Test
    public void localPushListGivesEachPushsDetails() throws Exception {
        start(true);
        schedule("c1", 600);
        MocaaApiResult list = call(l -> MocaaSDK.localPushList(host.activity(), l));
        JSONObject c1 = null;
        // Scans the whole push_list and keeps the last entry with push_id c1; if none matches, c1
        // stays null and the next assertion throws.
        for (int i = 0; i < list.getResponse().getJSONArray("push_list").length(); i++) {
            JSONObject push = list.getResponse().getJSONArray("push_list").getJSONObject(i);
            c1 = push.getString("push_id").equals("c1") ? push : c1;
        }
        assertEquals("Title c1 Message c1", c1.getString("title") + " " + c1.getString("content"));
        // The listed trigger_time must equal the alarm's trigger time exactly, with no tolerance.
        assertEquals(alarm("c1").getTriggerAtMs(), c1.getLong("trigger_time"));
    }

    @Test
    public void cancelLocalPushNotificationDisarmsItAndRefusesAnIdNeverScheduled() throws Exception {
        start(true);
        schedule("d1", 600);
        assertEquals(1, call(l -> MocaaSDK.cancelLocalPushNotification(host.activity(), "d1", l)).getResultCode());
        assertEquals(null, alarm("d1"));
        assertFalse(ids().contains("\"d1\""));
        // An unknown id and a null id both get 100505 rather than an exception.
        assertEquals(100505, call(l -> MocaaSDK.cancelLocalPushNotification(host.activity(), "never", l)).getResultCode());
        assertEquals(100505, call(l -> MocaaSDK.cancelLocalPushNotification(host.activity(), null, l)).getResultCode());
    }

    @Test
    public void aDuePushFiresThroughTheReceiverAsANotification() {
        start(true);
        // A 1 s delay makes the alarm due almost at once; awaitAlarm is given up to 20 000 ms to
        // produce the shown notification.
        schedule("e1", 1);
        Notification shown = host.awaitAlarm(20000);
        assertEquals("Title e1", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message e1", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Dragon Sword", shown.getChannelId()); // local pushes carry no channel: the app's label
    }

    /**
     * Seconds from now until hour:30, moved to the next day when that is less than a minute away,
     * so the result is at least 60. Example: at 12:45, secondsUntil(12) targets 12:30 tomorrow,
     * about 85 500 s ahead. Seconds and milliseconds are not cleared.
     */
    private static int secondsUntil(int hour) {
        Calendar at = Calendar.getInstance();
        long now = at.getTimeInMillis();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 30);
        if (at.getTimeInMillis() < now + 60000) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        return (int) ((at.getTimeInMillis() - now) / 1000);
    }

    @Test
    public void turningNightPushOrPushOffCancelsTheLocalPushesNoLongerAllowed() throws Exception {
        start(true);
        schedule("day", secondsUntil(12));
        schedule("night", secondsUntil(23));
        // With night push off, the 23:30 push must be cancelled and the 12:30 one kept; the
        // removal is awaited for up to 20 s.
        allow(true, false);
        assertTrue(host.await(() -> alarm("night") == null, 20000));
        assertTrue(alarm("day") != null);
        allow(false, true);
        assertTrue(host.await(() -> alarm("day") == null, 20000));
        // With push off, a new push is refused with 100507 and no ids remain.
        assertEquals(100507, schedule("later", 600));
        assertEquals("[]", ids());
    }

    @Test
    public void bootReArmsTheSavedPushes() {
        start(true);
        schedule("g1", 3600);
        long at = alarm("g1").getTriggerAtMs();
        call(l -> MocaaSDK.localPushList(host.activity(), l)); // saves them, as closing the game does
        host.boot();
        // After boot the push is re-armed at the same absolute time, not at a fresh delay from the
        // boot.
        assertEquals(at, alarm("g1").getTriggerAtMs());
    }
}
