/*
 * Reads commands from the example.commands property, one per line, and hands each to the user and
 * device actions first, then to a reflective call on a static method. A call that hands over an
 * awaited listener proxy raises the shared pending counter, and the first callback of each such
 * proxy lowers it. waitForListeners then drives the Host until the counter reaches zero, a screen
 * waits for the user, or the time limit passes. After a timeout it resets the counter, so one
 * command's silent listeners never hold up the next; while a screen waits, the counter is kept for
 * the user's next action.
 */
package com.welbelor.dragonsword.google.cbt;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.result.MocaaListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
 * Runs the commands of one example session in the game's activity: "method arg ..." calls
 * MocaaSDK's static method of that name and arity; "package.Class.method arg ..." a stand-in's
 * static method (to sign an account in, make a purchase paid, ...). Text arguments are converted
 * to the parameter types (String, int, long, boolean, enums by name, HashMap from k=v,k=v; "-" is
 * null); the Activity parameter is the game's activity, the Bundle the game's config, the Intent the
 * activity's current one (a tapped push), and each
 * listener parameter prints every callback. The main looper runs until every listener has
 * answered or the time limit (-Dexample.timeout seconds) has passed, with Host doing the device's part.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Created at the start of run, inside the Robolectric environment, so the server, job
     * scheduler, receivers and game activity are set up before the first command.
     */
    private Host host;
    /**
     * Awaited listeners and open file choosers still without an answer; raised by convert and
     * user, lowered by the proxies and the chooser callback, and set back to zero after a command
     * that did not stop at a user screen.
     */
    private int pending;

    @Test
    public void run() throws Exception {
        host = new Host();
        // An unset property gives one empty command, which isBlank skips, so no commands means the
        // test passes without doing anything.
        for (String command : System.getProperty("example.commands", "").split("\n")) {
            if (!command.isBlank()) {
                System.out.println("> " + command);
                // Action words come first: push, alarm, tap, boot and back are always actions, so
                // a same-named SDK method is reachable only by its qualified class name.
                if (!user(split(command))) {
                    call(host.activity(), split(command));
                }
                // Runs after every command, action or call, so the work it posted to the main
                // looper is done before the next command is read.
                waitForListeners();
            }
        }
    }

    private static List<String> split(String command) {
        List<String> words = new ArrayList<>();
        // A quoted run keeps its spaces and loses its quotes, anything else splits on whitespace:
        // setName "big sword" 3 gives [setName, big sword, 3], and "" gives an empty word.
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return words;
    }

    private void call(Activity activity, List<String> words) throws Exception {
        // "method" is MocaaSDK's; "some.Class.method" is a static method of a stand-in, to set its state.
        // A form with a listener is taken first; a last word "--" takes the form without one.
        boolean bare = words.size() > 1 && words.get(words.size() - 1).equals("--");
        // "login --" becomes [login], and only forms without a listener parameter stay candidates
        // below; a lone "--" is taken as the method name itself.
        words = bare ? words.subList(0, words.size() - 1) : words;
        String name = words.get(0);
        // The text before the last dot names the class; an unknown class throws
        // ClassNotFoundException out of run, which fails the test.
        Class<?> target = name.contains(".") ? Class.forName(name.substring(0, name.lastIndexOf('.'))) : MocaaSDK.class;
        name = name.substring(name.lastIndexOf('.') + 1);
        List<Method> candidates = new ArrayList<>();
        for (Method method : target.getMethods()) {
            // Arity counts only text parameters, because activity, config, intent and listener
            // parameters are filled without words, so a form taking an Activity and a listener
            // matches the same words as a bare form.
            if (method.getName().equals(name) && java.lang.reflect.Modifier.isStatic(method.getModifiers()) && textParams(method) == words.size() - 1
                    && (!bare || Arrays.stream(method.getParameterTypes()).noneMatch(ExampleRun::isListener))) {
                candidates.add(method);
            }
        }
        // enums, numbers and maps before plain strings
        candidates.sort(Comparator.comparingInt((Method m) -> (int) Arrays.stream(m.getParameterTypes()).filter(t -> t == String.class).count())
                .thenComparingInt(m -> -m.getParameterCount())
                .thenComparingInt(m -> Arrays.stream(m.getParameterTypes()).filter(ExampleRun::isListener).mapToInt(t -> t.getMethods().length).sum()));
        // Candidates are tried in sort order: fewest String parameters, then most parameters, then
        // listeners with the fewest methods. The first form whose words all convert is invoked, so
        // for words [x, 3] a (String, int) form is tried before (String, String), and that form is
        // reached only if "3" fails as an int.
        for (Method method : candidates) {
            Object[] args = convert(activity, method, words.subList(1, words.size()));
            if (args != null) {
                // An exception from the invoked method arrives wrapped in
                // InvocationTargetException and leaves run, failing the test; only non-void
                // methods print "= " and their value.
                Object value = method.invoke(null, args);
                if (method.getReturnType() != void.class) {
                    System.out.println("= " + value);
                }
                return;
            }
        }
        // Reached when no method matches the name and word count, or none accepts these words;
        // waitForListeners still runs for the command.
        System.out.println("no method " + words.get(0) + " takes " + (words.size() - 1) + " argument(s) like these");
    }

    private static boolean isListener(Class<?> type) {
        // Listener types are exactly the interfaces nested directly in MocaaListener.
        return type.isInterface() && type.getEnclosingClass() == MocaaListener.class;
    }

    private static int textParams(Method method) {
        int count = 0;
        for (Class<?> type : method.getParameterTypes()) {
            // These four kinds are filled by convert and never consume a word.
            if (type != Activity.class && type != Bundle.class && type != Intent.class && !isListener(type)) {
                count++;
            }
        }
        return count;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object[] convert(Activity activity, Method method, List<String> words) {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        // next walks the words while i walks the parameters, since filled parameters take none.
        int next = 0;
        try {
            for (int i = 0; i < types.length; i++) {
                Class<?> type = types[i];
                if (type == Activity.class) {
                    args[i] = activity;
                } else if (type == Bundle.class) {
                    args[i] = GameActivity.config();
                } else if (type == Intent.class) {
                    args[i] = activity.getIntent();
                } else if (isListener(type)) {
                    // a listener handed to a set...Listener method answers later, if ever: nobody waits for it
                    args[i] = listener(type, !method.getName().endsWith("Listener"));
                } else {
                    // There are exactly as many words as text parameters, by the arity check in
                    // call, so next never runs past the list.
                    String word = words.get(next++);
                    // A lone "-" gives null whatever the parameter type.
                    if (word.equals("-")) {
                        args[i] = null;
                    } else if (type == String.class) {
                        args[i] = word;
                    } else if (type == int.class) {
                        // NumberFormatException is an IllegalArgumentException, caught below, so
                        // "abc" for an int rejects this form and the next candidate is tried.
                        args[i] = Integer.parseInt(word);
                    } else if (type == String[].class) {
                        // "a,b" gives {"a", "b"}; a word without commas gives a one-element array.
                        args[i] = word.split(",");
                    } else if (type == long.class) {
                        args[i] = Long.parseLong(word);
                    } else if (type == boolean.class) {
                        // Only the exact words true and false are accepted, since
                        // Boolean.parseBoolean turns any other word into false.
                        if (!word.equals("true") && !word.equals("false")) {
                            return null;
                        }
                        args[i] = Boolean.parseBoolean(word);
                    } else if (type.isEnum()) {
                        // Needs the constant's exact name; an unknown name throws
                        // IllegalArgumentException, which rejects this form.
                        args[i] = Enum.valueOf((Class<Enum>) type, word);
                    } else if (type.isAssignableFrom(HashMap.class)) {
                        HashMap<String, String> map = new HashMap<>();
                        for (String pair : word.split(",")) {
                            if (!pair.contains("=")) {
                                return null;
                            }
                            // Splits at the first '=', so "a=b=c" maps a to "b=c", and a repeated
                            // key keeps its last value.
                            map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                        }
                        args[i] = map;
                    } else {
                        // Any other parameter type rejects this form.
                        return null;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Counted only after the whole form converted, so a rejected form leaves pending
        // unchanged; proxies given to a method whose name ends in Listener are not counted,
        // matching the awaited flag passed to listener.
        for (Object arg : args) {
            if (arg != null && Proxy.isProxyClass(arg.getClass()) && !method.getName().endsWith("Listener")) {
                pending++;
            }
        }
        return args;
    }

    private Object listener(Class<?> type, boolean awaited) {
        // A one-element array so the lambda can change it; an unawaited proxy starts answered and
        // so never lowers pending.
        boolean[] answered = {!awaited};
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // equals, hashCode and toString are answered without printing: identity equality,
            // identity hash and the interface's simple name.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            // A callback onDone("a", 3) on an interface L prints "< L.onDone(a, 3)": the outer
            // brackets of deepToString become parentheses.
            System.out.println("< " + type.getSimpleName() + "." + method.getName() + (args == null ? "()" : Arrays.deepToString(args).replaceFirst("^\\[(.*)\\]$", "($1)")));
            // Only the first callback lowers pending; later ones are only printed.
            if (!answered[0]) {
                answered[0] = true;
                pending--;
            }
            return null;
        });
    }

    private void waitForListeners() {
        // Shared across the checks of one wait, so the two-second clock keeps running between
        // polls.
        long[] screenSince = {0};
        // The limit is example.timeout seconds, 20 by default, so 20000 ms.
        host.await(() -> pending <= 0 || waitsForUser(screenSince), 1000L * Long.getLong("example.timeout", 20));
        // While a screen waits, pending is kept, so a listener that answers after the user's next
        // action still lowers it and that command's wait ends then.
        if (waitsForUser(screenSince)) {
            if (host.askedPermissions() != null) {
                System.out.println("  (the system asks for " + String.join(", ", host.askedPermissions()) + ": allow or deny)");
            } else if (host.dialog() instanceof android.app.AlertDialog) {
                System.out.println("  (a dialog says \"" + org.robolectric.Shadows.shadowOf((android.app.AlertDialog) host.dialog()).getMessage()
                        + "\": press button1 (positive) or button2 (negative))");
            } else {
                System.out.println("  (" + host.top().getClass().getSimpleName() + (host.webView() != null ? " (a page)" : "")
                        + " is open: press a view by id, link <url>, back)");
            }
            return;
        }
        // After a timeout the remaining count is printed and cleared, so listeners that never
        // answer do not make later commands wait.
        System.out.println(pending > 0 ? "  (time limit passed: " + pending + " listener(s) did not answer)" : "  (answered)");
        pending = 0;
    }

    /** A screen of the SDK has been open for two seconds: it waits for the user. */
    private boolean waitsForUser(long[] screenSince) {
        // With the game's activity on top and no visible page, the clock resets; any other screen,
        // or a visible WebView, starts it at first sight. The answer is true only after more than
        // 2000 ms of that state.
        if (host.top() == host.activity() && host.webView() == null) {
            screenSince[0] = 0;
        } else if (screenSince[0] == 0) {
            screenSince[0] = System.currentTimeMillis();
        }
        return screenSince[0] != 0 && System.currentTimeMillis() - screenSince[0] > 2000;
    }

    private static void shown(Notification n) {
        // A null notification means none appeared within the wait.
        System.out.println(n == null ? "  (no notification shown)" : "  (notification shown: title=" + n.extras.getString(Notification.EXTRA_TITLE)
                + " message=" + n.extras.getString(Notification.EXTRA_TEXT) + " channel=" + n.getChannelId() + ")");
    }

    /**
     * "press id" clicks the view of that id (an app id, or an android one such as a dialog's
     * button1) on the dialog or screen on top; "back" presses back there; "slide id n" moves a
     * slider to n; "link url" is a tap on a link to url in the page on top; "redirect" loads that
     * page from the server and follows its redirects (from a custom tab, back to the app); "choose" a tap on the
     * page's file input; "allow" / "deny" answer the system's permission dialog. The device:
     * "push k=v,k=v" (FCM delivers a data push), "alarm" (waits for the next alarm to fire), "tap" (the
     * newest notification), "boot" (restart: alarms are lost, BOOT_COMPLETED is sent).
     */
    private boolean user(List<String> words) throws Exception {
        // Device actions always consume the command, whatever follows; push reads one k=v list
        // such as "push type=news,id=7".
        switch (words.get(0)) {
            case "push":
                HashMap<String, String> data = new HashMap<>();
                for (String pair : words.get(1).split(",")) {
                    data.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                shown(host.push(data));
                return true;
            case "alarm":
                shown(host.awaitAlarm(1000L * Long.getLong("example.timeout", 20)));
                return true;
            case "tap":
                host.tapLastNotification();
                return true;
            case "boot":
                host.boot();
                // Lists the alarms left once BOOT_COMPLETED was handled, with each trigger time
                // and PendingIntent.
                host.alarms().forEach(a -> System.out.println("  (alarm at " + a.getTriggerAtMs() + ": " + a.operation + ")"));
                return true;
            default:
        }
        // Screen actions act on what is on top now; press and slide look in a showing dialog
        // before the activity.
        Activity top = host.top();
        String word = words.get(0);
        if (word.equals("back")) {
            host.back();
        } else if ((word.equals("press") && words.size() == 2) || (word.equals("slide") && words.size() == 3)) {
            // An id name is looked up in the app's package, then among the android ids, so
            // "button1" finds a dialog button; a name found in neither gives 0 and the "no ... on"
            // message.
            int id = top.getResources().getIdentifier(words.get(1), "id", top.getPackageName());
            id = id != 0 ? id : top.getResources().getIdentifier(words.get(1), "id", "android");
            android.view.View view = id == 0 ? null : host.dialog() != null ? host.dialog().findViewById(id) : top.findViewById(id);
            if (view == null) {
                System.out.println("  (no " + words.get(1) + " on " + top.getClass().getSimpleName() + ")");
            } else if (word.equals("slide")) {
                ((android.widget.SeekBar) view).setProgress(Integer.parseInt(words.get(2)));
                System.out.println("  (slid " + words.get(1) + " to " + words.get(2) + ")");
            } else {
                // Runs the view's click handling as a tap would.
                view.performClick();
                System.out.println("  (pressed " + words.get(1) + ")");
            }
        } else if (word.equals("link") && words.size() == 2) {
            System.out.println(host.link(words.get(1)) ? "  (linked)" : "  (no page on top)");
        } else if (word.equals("redirect") && words.size() == 1) {
            try {
                String target = host.redirect();
                System.out.println(target != null ? "  (redirected to " + target + ")" : "  (no redirect from the page on top)");
            } catch (java.io.IOException e) {
                System.out.println("  (the page on top failed to load: " + e + ")");
            }
        } else if (word.equals("choose") && words.size() == 1) {
            // Counted before asking, so a callback that answers during showFileChooser still
            // balances; when no chooser opens, the count is taken back.
            pending++;
            boolean shown = host.showFileChooser(uris -> {
                System.out.println("< the page's file input got " + Arrays.toString(uris));
                pending--;
            });
            if (!shown) {
                pending--;
                System.out.println("  (no file chooser on the page on top)");
            }
        } else if ((word.equals("allow") || word.equals("deny")) && words.size() == 1) {
            System.out.println(host.answerPermissions(word.equals("allow")) ? (word.equals("allow") ? "  (allowed)" : "  (denied)") : "  (the system asks for nothing)");
        } else {
            // An unknown word, or a known word with a different word count, is left to call as a
            // method name.
            return false;
        }
        return true;
    }
}
