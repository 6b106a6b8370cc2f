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

    public static void finishChildTransaction(String str, String str2) {
        try {
            loadOrangeSdkClass().getMethod("finishChildTransaction",
                    String.class, String.class).invoke(null, str, str2);
        } catch (Exception e) {
            // Any failure is logged and swallowed, whether a missing class or method or an
            // exception thrown inside the target. Callers never learn whether the call ran.
            MocaaLog.logException(logTag, e);
        }
    }

    public static void finishTransaction(String str) {
        try {
            loadOrangeSdkClass().getMethod("finishTransaction",
                    String.class).invoke(null, str);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    public static void init(Activity activity) {
        try {
            // The target takes a Context and a String. The activity is passed as the Context and
            // an empty string as the second argument.
            loadOrangeSdkClass().getMethod("init",
                    Context.class, String.class).invoke(null, activity, "");
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    /**
     * The class is looked up by name on every call; nothing is cached.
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

    public static void recordCustomEvent(String str, String str2, String str3) {
        try {
            loadOrangeSdkClass().getMethod("recordCustomEvent",
                    String.class, String.class, String.class).invoke(null, str, str2, str3);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    public static void removeAttribute(String str) {
        try {
            loadOrangeSdkClass().getMethod("removeAttribute",
                    String.class).invoke(null, str);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    public static void setAttribute(String str, String str2) {
        try {
            loadOrangeSdkClass().getMethod("setAttribute",
                    String.class, String.class).invoke(null, str, str2);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    public static void setUsername(String str) {
        try {
            loadOrangeSdkClass().getMethod("setUsername",
                    String.class).invoke(null, str);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    public static void startChildTransaction(String str, String str2, String str3) {
        try {
            loadOrangeSdkClass().getMethod("startChildTransaction",
                    String.class, String.class, String.class).invoke(null, str, str2, str3);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }

    public static void startTransaction(String str, String str2) {
        try {
            loadOrangeSdkClass().getMethod("startTransaction",
                    String.class, String.class).invoke(null, str, str2);
        } catch (Exception e) {
            MocaaLog.logException(logTag, e);
        }
    }
}
