/*
 * Robolectric tests of FirebaseServiceCore as the native engine drives it. analytics() loads the
 * native library, initializes the core with a NativeActivity and returns its analytics module.
 * Each test then checks what reached the events FirebaseAnalytics.getLoggedEvents reports, or the
 * native counters of FirebaseServiceNative. A second initialize must leave the first module in
 * place, so the tests can call analytics() again and again.
 */
package com.garvidor.ds.FirebaseService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.NativeActivity;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.engine.FirebaseServiceNative;

/** Drives FirebaseService as the engine does: initialize with its NativeActivity, then calls through analyticsModule(). */
@RunWith(RobolectricTestRunner.class)
public class FirebaseServiceTest {
    private static FirebaseServiceAnalytics analytics() {
        // Loaded before initialize so native methods resolve; loading an already loaded library
        // again has no effect.
        System.loadLibrary("firebaseservice");
        FirebaseServiceCore.initialize(Robolectric.buildActivity(NativeActivity.class).get());
        return FirebaseServiceCore.analyticsModule();
    }

    /** The parameters of the last event of that name the analytics stand-in kept. */
    private static Bundle logged(String name) {
        Bundle found = null;
        for (Map.Entry<String, Bundle> event : FirebaseAnalytics.getLoggedEvents()) {
            // Overwrites on every match, so the last event of that name wins when it was logged
            // more than once in the process.
            found = event.getKey().equals(name) ? event.getValue() : found;
        }
        assertNotNull(name + " not logged", found);
        return found;
    }

    @Test
    public void aSecondInitializeIsIgnored() {
        FirebaseServiceAnalytics first = analytics();
        FirebaseServiceCore.initialize(Robolectric.buildActivity(NativeActivity.class).get());
        assertSame(first, FirebaseServiceCore.analyticsModule());
    }

    @Test
    public void typedEventsAndImpressionsCarryTheirValue() {
        FirebaseServiceAnalytics analytics = analytics();
        analytics.logEvent_String("login", "method", "guest");
        analytics.logEvent_Integer("level_up", "level", 12);
        analytics.logEvent_LongInteger("spend", "gold", 5_000_000_000L);
        analytics.logEvent_Float("battle", "ratio", 0.75f);
        Bundle impression = new Bundle();
        impression.putString("ad_platform", "admob");
        analytics.logImpression(impression);
        assertEquals("guest", logged("login").get("method"));
        // The Integer overload still yields a Long in the bundle, so 12L is expected; an Integer
        // 12 would not equal the stored Long.
        assertEquals(12L, logged("level_up").get("level"));
        assertEquals(5_000_000_000L, logged("spend").get("gold"));
        assertEquals(0.75f, logged("battle").get("ratio"));
        assertEquals("admob", logged("ad_impression").get("ad_platform"));
    }

    @Test
    public void requestAppInstanceIdReachesTheNativeCallback() {
        // The counter outlives a single test, so the check is relative: before + 1 after one
        // request.
        int before = FirebaseServiceNative.appInstanceIdReadyCount();
        analytics().requestAppInstanceId();
        // The answer comes through the main looper; idling it runs the pending callback before the
        // counter is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, FirebaseServiceNative.appInstanceIdReadyCount());
        assertNotNull(FirebaseServiceNative.lastAppInstanceId());
        assertEquals(FirebaseServiceNative.lastAppInstanceId(), FirebaseServiceCore.analyticsModule().getAppInstanceId());
    }
}
