// Stand-in for the maker's APM SDK (reached by OrangeSdkProxy through reflection): keeps attributes, events and transactions it is told.
package com.welbelor.orange;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OrangeSDK {
    private static String appKey;
    private static String startedActivity;
    private static String username;
    private static final Map<String, String> attributes = new LinkedHashMap<>();
    private static final List<List<String>> events = new ArrayList<>();
    private static final Map<String, String> openTransactions = new LinkedHashMap<>();
    private static final Map<String, Long> startTimes = new LinkedHashMap<>();
    private static final List<String> finishedTransactions = new ArrayList<>();

    public static synchronized void init(Context context, String key) {
        appKey = context.getPackageName() + (key == null || key.isEmpty() ? "" : "/" + key);
    }

    public static synchronized void onStart(Activity activity) {
        startedActivity = activity.getClass().getName();
    }

    public static synchronized void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public static synchronized void removeAttribute(String key) {
        attributes.remove(key);
    }

    public static synchronized void recordCustomEvent(String name, String value, String type) {
        events.add(Arrays.asList(name, value, type));
    }

    public static synchronized void setUsername(String name) {
        username = name;
    }

    public static synchronized void startTransaction(String id, String name) {
        open(id, name);
    }

    public static synchronized void finishTransaction(String id) {
        close(id);
    }

    public static synchronized void startChildTransaction(String id, String parentId, String name) {
        if (openTransactions.containsKey(parentId)) {
            open(parentId + "/" + id, name);
        }
    }

    public static synchronized void finishChildTransaction(String id, String parentId) {
        close(parentId + "/" + id);
    }

    private static void open(String key, String name) {
        openTransactions.put(key, name);
        startTimes.put(key, System.currentTimeMillis());
    }

    private static void close(String key) {
        String name = openTransactions.remove(key);
        Long start = startTimes.remove(key);
        if (name != null) {
            finishedTransactions.add(key + " " + name + " " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    public static synchronized String getAppKey() { return appKey; }
    public static synchronized String getStartedActivity() { return startedActivity; }
    public static synchronized String getUsername() { return username; }
    public static synchronized Map<String, String> getAttributes() { return new LinkedHashMap<>(attributes); }
    public static synchronized List<List<String>> getEvents() { return new ArrayList<>(events); }
    public static synchronized Map<String, String> getOpenTransactions() { return new LinkedHashMap<>(openTransactions); }
    public static synchronized List<String> getFinishedTransactions() { return new ArrayList<>(finishedTransactions); }
}
