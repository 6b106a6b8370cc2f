// Stand-in for Firebase Analytics: keeps the events and default parameters it is given; the app instance id is made once per install.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FirebaseAnalytics {
    private static final List<Map.Entry<String, Bundle>> events = Collections.synchronizedList(new ArrayList<Map.Entry<String, Bundle>>());
    private static final Bundle defaults = new Bundle();
    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context);
    }

    public void logEvent(String name, Bundle params) {
        // Only the name's form and three prefixes are checked here, while the real SDK also
        // rejects reserved names such as first_open and limits parameter names, values and count.
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,39}") || name.matches("(?i)(firebase_|google_|ga_).*")) {
            return;
        }
        Bundle event = new Bundle();
        synchronized (defaults) {
            event.putAll(defaults);
        }
        if (params != null) {
            event.putAll(params);
        }
        // Events are kept only in memory and never sent anywhere.
        events.add(new AbstractMap.SimpleImmutableEntry<>(name, event));
    }

    public void setDefaultEventParameters(Bundle params) {
        synchronized (defaults) {
            if (params == null) {
                defaults.clear();
                return;
            }
            Bundle copy = new Bundle(params);
            for (String key : params.keySet()) {
                if (params.get(key) == null) {
                    copy.remove(key);
                    defaults.remove(key);
                }
            }
            defaults.putAll(copy);
        }
    }

    public Task<String> getAppInstanceId() {
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.analytics.stand-in", Context.MODE_PRIVATE);
        synchronized (FirebaseAnalytics.class) {
            String id = prefs.getString("app_instance_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("app_instance_id", id).commit();
            }
            return Tasks.forResult(id);
        }
    }

    public static List<Map.Entry<String, Bundle>> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
