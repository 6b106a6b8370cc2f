/*
 * Exposes analytics calls as static methods that text commands can name. Each call fetches the
 * analytics module from FirebaseServiceCore and forwards its arguments unchanged, except that
 * string maps become Bundles and float text is parsed. events reads back what FirebaseAnalytics
 * kept, one line per event, so a session can check what was logged.
 */
package com.welbelor.dragonsword.google.cbt;

import android.app.NativeActivity;
import android.os.Bundle;

import com.garvidor.ds.FirebaseService.FirebaseServiceAnalytics;
import com.garvidor.ds.FirebaseService.FirebaseServiceCore;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.Robolectric;

import java.util.Map;

/**
 * The game engine's part for com.garvidor.ds.FirebaseService, as commands
 * ("com.welbelor.dragonsword.google.cbt.Engine.logEvent_Integer level_up level 3"): the engine's native library
 * (stubs/native) is loaded, FirebaseServiceCore is initialized with the engine's NativeActivity, and the analytics
 * calls go through analyticsModule(). "events" prints what the analytics stand-in kept;
 * standin.engine.FirebaseServiceNative.lastAppInstanceId what the native OnAppInstanceIdReady read.
 */
public class Engine {
    static {
        // Runs once, when the class is first initialized, so the library is loaded before
        // initialize or any logging method can run.
        System.loadLibrary("firebaseservice");
    }

    /** The NativeActivity is built and attached, not created: its onCreate loads the engine's own code through a dex class loader. */
    public static void initialize() {
        FirebaseServiceCore.initialize(Robolectric.buildActivity(NativeActivity.class).get());
    }

    private static FirebaseServiceAnalytics analytics() {
        return FirebaseServiceCore.analyticsModule();
    }

    private static Bundle bundle(Map<String, String> params) {
        // A null map is passed on as a null Bundle, not an empty one; every value is stored as a
        // String, so {level=3} gives a Bundle whose level is the String "3", not an int.
        if (params == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        params.forEach(bundle::putString);
        return bundle;
    }

    public static void logEvent(String name, Map<String, String> params) {
        analytics().logEvent(name, bundle(params));
    }

    public static void logEvent_String(String name, String key, String value) {
        analytics().logEvent_String(name, key, value);
    }

    public static void logEvent_Integer(String name, String key, int value) {
        analytics().logEvent_Integer(name, key, value);
    }

    public static void logEvent_LongInteger(String name, String key, long value) {
        analytics().logEvent_LongInteger(name, key, value);
    }

    public static void logEvent_Float(String name, String key, String value) {
        // The value arrives as text and is parsed here: "1.5" becomes 1.5f, while text that is not
        // a number throws NumberFormatException before the module is reached.
        analytics().logEvent_Float(name, key, Float.parseFloat(value));
    }

    public static void logImpression(Map<String, String> params) {
        analytics().logImpression(bundle(params));
    }

    public static void setDefaultEventParameters(Map<String, String> params) {
        analytics().setDefaultEventParameters(bundle(params));
    }

    public static void requestAppInstanceId() {
        analytics().requestAppInstanceId();
    }

    public static String events() {
        // Each event starts a new line indented by two spaces and lists key=value (Type) for each
        // parameter, so level_up with an int level 3 prints "level_up level=3 (Integer)"; an empty
        // log gives the empty string.
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Bundle> event : FirebaseAnalytics.getLoggedEvents()) {
            text.append("\n  ").append(event.getKey());
            for (String key : event.getValue().keySet()) {
                Object value = event.getValue().get(key);
                text.append(' ').append(key).append('=').append(value).append(" (").append(value.getClass().getSimpleName()).append(')');
            }
        }
        return text.toString();
    }
}
