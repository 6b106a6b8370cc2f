/*
 * Wraps android.util.Log with a process-wide debug switch and a caller prefix. initialize sets a
 * static flag that the debug, info and warn calls check, while the error and exception calls
 * always write. Most methods read the current thread's stack, take frame 3 as the method that
 * called the logger, and prefix the message as "[class > method] = message". They should therefore
 * be called directly from the code being logged, not through another helper.
 */
package com.welbelor.mocaa;

import android.util.Log;

import java.util.Map;

public class MocaaLog {

    /**
     * Starts false, so debug, info and warn output stays silent until initialize(true) is called.
     */
    static private boolean sUseDebug = false;
    public static void initialize(boolean useDebug){
        sUseDebug = useDebug;
    }

    /**
     * Each constant's toString is used as a log tag; the maintenance class, for example, logs
     * under the MocaaMaintenance constant's name.
     */
    public enum MocaaModule {
        MocaaAuth,
        MocaaBilling,
        MocaaAPI,
        MocaaPush,
        MocaaPGS,
        MocaaInAppBrowser,
        MocaaDevice,
        MocaaMaintenance,
        MocaaOverlayManager,
        MocaaAgreement,
        MocaaMFA;
    }

    public static void logDebug(String tag, String message) {
        if(sUseDebug ) {
            StackTraceElement [] stack = Thread.currentThread().getStackTrace();
            // The code takes index 3 as the caller frame; if the logger is reached through another
            // wrapper method, the prefix names that wrapper instead.
            StackTraceElement caller = stack[3];
            if (caller != null) {
                // With caller frame class Foo, method bar and message "done", the line written is
                // "[Foo > bar] = done".
                String logMsg = String.format("[%s > %s] = %s", caller.getClassName(), stack[3].getMethodName(), message);
                Log.d(tag, logMsg);
            } else {
                Log.d(tag, message);
            }
        }
    }

    /**
     * Unlike logDebug, this writes whatever the debug flag says.
     */
    public static void logError(String tag, String message) {
        StackTraceElement [] stack = Thread.currentThread().getStackTrace();
        StackTraceElement caller = stack[3];
        if(caller != null) {
            String logMsg = String.format("[%s > %s] = %s", caller.getClassName(), stack[3].getMethodName(), message);
            Log.e(tag, logMsg);
        }else {
            Log.e(tag, message);
        }
    }

    public static void logException(String tag, String message) {

        StackTraceElement [] stack = Thread.currentThread().getStackTrace();
        StackTraceElement caller = stack[3];
        if(caller != null){
            String logMsg = String.format("[%s > %s] = %s", caller.getClassName(), stack[3].getMethodName(), message);
            Log.e(tag, logMsg);
        }else {
            Log.e(tag, message);
        }

    }

    /**
     * Writes the bare message, with no caller prefix, and only when the debug flag is set.
     */
    public static void logInfo(String tag, String message) {
        if(sUseDebug ) {
            Log.i(tag, message);
        }
    }

    public static void logWarn(String tag, String message) {
        if(sUseDebug) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            StackTraceElement caller = stack[3];
            if (caller != null) {
                String logMsg = String.format("[%s > %s] = %s", caller.getClassName(), stack[3].getMethodName(), message);
                Log.w(tag, logMsg);
            } else {
                Log.w(tag, message);
            }
        }
    }

    /**
     * Logs the exception's toString with the caller prefix, then adds one indented "at ..." line
     * per frame of the exception's own stack trace; output does not depend on the debug flag.
     */
    public static void logError(String tag, Exception e) {

        String logMsg = e.toString();
        StackTraceElement [] stack = Thread.currentThread().getStackTrace();
        StackTraceElement caller = stack[3];
        if(caller != null) {
            logMsg = String.format("[%s > %s] = %s", caller.getClassName(), stack[3].getMethodName(), e.toString());
        }

        for (StackTraceElement element : e.getStackTrace())
            logMsg += "\n\tat " + element.toString();
        Log.e(tag, logMsg);
    }

    /**
     * Produces the same error-level text as logError(String, Exception) and also ignores the debug
     * flag.
     */
    public static void logException(String tag, Exception e) {
        String logMsg = e.toString();
        StackTraceElement [] stack = Thread.currentThread().getStackTrace();
        if(stack.length >= 3) {
            StackTraceElement caller = stack[3];
            if (caller != null) {
                logMsg = String.format("[%s > %s] = %s", caller.getClassName(), stack[3].getMethodName(), e.toString());
            }
        }
        for (StackTraceElement element : e.getStackTrace())
            logMsg += "\n\tat " + element.toString();
        Log.e(tag, logMsg);
    }

    /**
     * Each map entry becomes a line " key : value " in the map's iteration order, and the prefix
     * here has no "=" after the bracket, e.g. "[Foo > bar] " followed by "\n a : 1 ".
     */
    public static void logDebug(String tag, Map<String,String> info) {
        if(sUseDebug ) {
            String message = "";
            StringBuilder builder = new StringBuilder();
            for (String key : info.keySet())
                builder.append(String.format("\n %s : %s ", key, info.get(key)));

            message = builder.toString();
            StackTraceElement [] stack = Thread.currentThread().getStackTrace();
            StackTraceElement caller = stack[3];
            if(caller != null) {
                String logMsg = String.format("[%s > %s] %s", caller.getClassName(), stack [3].getMethodName(), builder.toString());
                Log.d(tag, logMsg);
            }else
                Log.d(tag, message);
        }
    }

    public static void writeGameLog(String logStr) {

    }

    public static void writeGameLog(String eventCode, String rCode,String logStr) {

    }

}
