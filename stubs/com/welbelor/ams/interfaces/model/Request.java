// Stand-in for the AMS SDK's common request base (setActivity returns it): keeps every value it is told.
package com.welbelor.ams.interfaces.model;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Request setActivity(Activity activity) {
        return put("activity", activity);
    }

    Request put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Object get(String key) {
        return values.get(key);
    }
}
