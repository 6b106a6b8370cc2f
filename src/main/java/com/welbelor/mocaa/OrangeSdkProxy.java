/*
 * Forwards transaction, attribute, username, custom-event and lifecycle calls by reflection to
 * static methods of the class named in loadOrangeSdkClass. Each forwarder looks up the class and
 * method afresh and invokes it with a null receiver. Any exception is logged under logTag instead
 * of thrown, so a missing class, a missing method and a failure inside the target all end the same
 * way. No state is kept between calls.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;

/**
 * Static forwarders to com.welbelor.orange.OrangeSDK, reached only through reflection so this class
 * compiles and loads without that SDK present. Every target must be a public static method whose
 * parameter types match the getMethod lists exactly, because invoke is called with a null
 * receiver.
 */
public class OrangeSdkProxy {
    private static final String logTag = "p1";

    public static void finishChildTransaction(String transactionId, String parentId) {
        try {
            // getMethod matches the exact parameter list, so a target declared with, for example,
            // Object instead of String is not found and the call is only logged.
            loadOrangeSdkClass().getMethod("finishChildTransaction",
                    String.class, String.class).invoke(null, transactionId, parentId);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    public static void finishTransaction(String transactionId) {
        try {
            loadOrangeSdkClass().getMethod("finishTransaction",
                    String.class).invoke(null, transactionId);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    /**
     * Passes the activity as the Context parameter and "" as the second argument.
     */
    public static void init(Activity activity) {
        try {
            loadOrangeSdkClass().getMethod("init",
                    Context.class, String.class).invoke(null, activity, "");
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    /**
     * Class.forName runs on every forwarder call. When the class is absent it throws
     * ClassNotFoundException, which each caller catches and logs.
     */
    private static Class<?> loadOrangeSdkClass() throws Exception {
        return Class.forName("com.welbelor.orange.OrangeSDK");
    }

    public static void onStart(Activity activity) {
        try {
            loadOrangeSdkClass().getMethod("onStart",
                    Activity.class).invoke(null, activity);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    public static void recordCustomEvent(String category, String name, String value) {
        try {
            loadOrangeSdkClass().getMethod("recordCustomEvent",
                    String.class, String.class, String.class).invoke(null, category, name, value);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    public static void removeAttribute(String key) {
        try {
            loadOrangeSdkClass().getMethod("removeAttribute",
                    String.class).invoke(null, key);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    public static void setAttribute(String key, String value) {
        try {
            loadOrangeSdkClass().getMethod("setAttribute",
                    String.class, String.class).invoke(null, key, value);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    public static void setUsername(String username) {
        try {
            loadOrangeSdkClass().getMethod("setUsername",
                    String.class).invoke(null, username);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    /**
     * invoke binds arguments by position, so transactionId, parentId and name must follow the
     * target's parameter order.
     */
    public static void startChildTransaction(String transactionId, String parentId, String name) {
        try {
            loadOrangeSdkClass().getMethod("startChildTransaction",
                    String.class, String.class, String.class).invoke(null, transactionId, parentId, name);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    public static void startTransaction(String transactionId, String name) {
        try {
            loadOrangeSdkClass().getMethod("startTransaction",
                    String.class, String.class).invoke(null, transactionId, name);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }
}
