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
        System.loadLibrary("firebaseservice");
        FirebaseServiceCore.initialize(Robolectric.buildActivity(NativeActivity.class).get());
        return FirebaseServiceCore.analyticsModule();
    }

    /** The parameters of the last event of that name the analytics stand-in kept. */
    private static Bundle logged(String name) {
        Bundle found = null;
        for (Map.Entry<String, Bundle> event : FirebaseAnalytics.getLoggedEvents()) {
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
    public void logEventPassesItsParameters() {
        Bundle params = new Bundle();
        params.putString("stage", "3");
        analytics().logEvent("stage_clear", params);
        assertEquals("3", logged("stage_clear").getString("stage"));
    }

    @Test
    public void logEventStringLongAndFloatCarryTheirValue() {
        analytics().logEvent_String("login", "method", "guest");
        analytics().logEvent_LongInteger("spend", "gold", 5_000_000_000L);
        analytics().logEvent_Float("battle", "ratio", 0.75f);
        assertEquals("guest", logged("login").get("method"));
        assertEquals(5_000_000_000L, logged("spend").get("gold"));
        assertEquals(0.75f, logged("battle").get("ratio"));
    }

    @Test
    public void logEventIntegerCarriesALong() {
        analytics().logEvent_Integer("level_up", "level", 12);
        assertEquals(12L, logged("level_up").get("level"));
    }

    @Test
    public void logImpressionIsAnAdImpressionEvent() {
        Bundle params = new Bundle();
        params.putString("ad_platform", "admob");
        analytics().logImpression(params);
        assertEquals("admob", logged("ad_impression").getString("ad_platform"));
    }

    @Test
    public void defaultParametersGoWithLaterEvents() {
        Bundle defaults = new Bundle();
        defaults.putString("server", "kr1");
        analytics().setDefaultEventParameters(defaults);
        analytics().logEvent_String("shop_open", "tab", "gems");
        assertEquals("kr1", logged("shop_open").getString("server"));
    }

    @Test
    public void requestAppInstanceIdReachesTheNativeCallback() {
        int before = FirebaseServiceNative.appInstanceIdReadyCount();
        analytics().requestAppInstanceId();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, FirebaseServiceNative.appInstanceIdReadyCount());
        assertNotNull(FirebaseServiceNative.lastAppInstanceId());
        assertEquals(FirebaseServiceNative.lastAppInstanceId(), FirebaseServiceCore.analyticsModule().getAppInstanceId());
    }
}
