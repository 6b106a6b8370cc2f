package com.welbelor.dragonsword.google.cbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;

import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.result.MocaaListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the commands of one example session in the game's activity. Text arguments are converted
 * to the parameter types (String, int, long, boolean, enums by name, HashMap from k=v,k=v; "-" is
 * null); the Activity parameter is the game's activity, the Bundle the game's config, and each
 * listener parameter prints every callback. The main looper runs until every listener has
 * answered or the time limit (-Dexample.timeout seconds) has passed. Activities that the SDK
 * starts are started as the system would, and their results handed back to the one that started
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private final List<Object[]> running = new ArrayList<>(); // {controller, parent, requestCode}
    private int pending;

    @Test
    public void run() throws Exception {
        standin.server.Server.start();
        // this device has no browser that offers a custom tabs service
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        running.add(new Object[] {game, null, -1});
        for (String command : System.getProperty("example.commands", "").split("\n")) {
            if (!command.isBlank()) {
                System.out.println("> " + command);
                call(game.get(), split(command));
                waitForListeners();
            }
        }
    }

    private static List<String> split(String command) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return words;
    }

    private void call(Activity activity, List<String> words) throws Exception {
        List<Method> candidates = new ArrayList<>();
        for (Method method : MocaaSDK.class.getMethods()) {
            if (method.getName().equals(words.get(0)) && textParams(method) == words.size() - 1) {
                candidates.add(method);
            }
        }
        // enums, numbers and maps before plain strings
        candidates.sort(Comparator.comparingInt(m -> (int) Arrays.stream(m.getParameterTypes()).filter(t -> t == String.class).count()));
        for (Method method : candidates) {
            Object[] args = convert(activity, method, words.subList(1, words.size()));
            if (args != null) {
                Object value = method.invoke(null, args);
                if (method.getReturnType() != void.class) {
                    System.out.println("= " + value);
                }
                return;
            }
        }
        System.out.println("no MocaaSDK method " + words.get(0) + " takes " + (words.size() - 1) + " argument(s) like these");
    }

    private static boolean isListener(Class<?> type) {
        return type.isInterface() && type.getEnclosingClass() == MocaaListener.class;
    }

    private static int textParams(Method method) {
        int count = 0;
        for (Class<?> type : method.getParameterTypes()) {
            if (type != Activity.class && type != Bundle.class && !isListener(type)) {
                count++;
            }
        }
        return count;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object[] convert(Activity activity, Method method, List<String> words) {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        int next = 0;
        try {
            for (int i = 0; i < types.length; i++) {
                Class<?> type = types[i];
                if (type == Activity.class) {
                    args[i] = activity;
                } else if (type == Bundle.class) {
                    args[i] = GameActivity.config();
                } else if (isListener(type)) {
                    args[i] = listener(type);
                } else {
                    String word = words.get(next++);
                    if (word.equals("-")) {
                        args[i] = null;
                    } else if (type == String.class) {
                        args[i] = word;
                    } else if (type == int.class) {
                        args[i] = Integer.parseInt(word);
                    } else if (type == long.class) {
                        args[i] = Long.parseLong(word);
                    } else if (type == boolean.class) {
                        if (!word.equals("true") && !word.equals("false")) {
                            return null;
                        }
                        args[i] = Boolean.parseBoolean(word);
                    } else if (type.isEnum()) {
                        args[i] = Enum.valueOf((Class<Enum>) type, word);
                    } else if (type.isAssignableFrom(HashMap.class)) {
                        HashMap<String, String> map = new HashMap<>();
                        for (String pair : word.split(",")) {
                            if (!pair.contains("=")) {
                                return null;
                            }
                            map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                        }
                        args[i] = map;
                    } else {
                        return null;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (Object arg : args) {
            if (arg != null && Proxy.isProxyClass(arg.getClass())) {
                pending++;
            }
        }
        return args;
    }

    private Object listener(Class<?> type) {
        boolean[] answered = {false};
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            System.out.println("< " + type.getSimpleName() + "." + method.getName() + (args == null ? "()" : Arrays.deepToString(args).replaceFirst("^\\[(.*)\\]$", "($1)")));
            if (!answered[0]) {
                answered[0] = true;
                pending--;
            }
            return null;
        });
    }

    private void waitForListeners() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 1000L * Long.getLong("example.timeout", 20);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            driveActivities();
            Thread.sleep(20);
        } while (pending > 0 && System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(pending > 0 ? "  (time limit passed: " + pending + " listener(s) did not answer)" : "  (answered)");
        pending = 0;
    }

    /** Starts what the running activities started, and hands finished ones' results back. */
    private void driveActivities() {
        for (Object[] entry : new ArrayList<>(running)) {
            Activity activity = ((ActivityController<?>) entry[0]).get();
            ShadowActivity shadow = shadowOf(activity);
            Intent started;
            while ((started = shadow.peekNextStartedActivity()) != null) {
                ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
                int requestCode = forResult != null ? forResult.requestCode : -1;
                if (forResult == null) {
                    shadow.getNextStartedActivity();
                }
                Class<?> target = activityClass(started);
                if (target == null || target == GameActivity.class) {
                    System.out.println("  (outside the app: " + started + ")");
                    continue;
                }
                System.out.println("  (starts " + target.getSimpleName() + ")");
                ActivityController<?> child = Robolectric.buildActivity(target.asSubclass(Activity.class), started).setup();
                running.add(new Object[] {child, activity, requestCode});
            }
            if (entry[1] != null && activity.isFinishing()) {
                running.remove(entry);
                ShadowActivity finished = shadowOf(activity);
                System.out.println("  (" + activity.getClass().getSimpleName() + " closed with result " + finished.getResultCode() + ")");
                if ((int) entry[2] >= 0) {
                    shadowOf((Activity) entry[1]).callOnActivityResult((int) entry[2], finished.getResultCode(), finished.getResultIntent());
                }
                ((ActivityController<?>) entry[0]).pause().stop().destroy();
            }
        }
    }

    private static Class<?> activityClass(Intent intent) {
        try {
            if (intent.getComponent() != null) {
                return Class.forName(intent.getComponent().getClassName());
            }
            android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            return info != null ? Class.forName(info.activityInfo.name) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
