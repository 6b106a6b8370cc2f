package com.welbelor.dragonsword.google.cbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the device does around the game under Robolectric: starts the server stand-in, opens the
 * game's activity, runs the main looper, starts the activities the SDK starts, and hands their
 * results back to the activity that started them. Activities of other apps (sign-in screens of
 * the stand-ins, the games overlay) answer RESULT_OK at once; the stand-ins decide the outcome.
 */
public class Host {
    private final List<Object[]> running = new ArrayList<>(); // {controller, parent, requestCode}
    private final ActivityController<GameActivity> game;
    private Uri browsed; // the page last opened in the browser (outside the app)

    public Host() {
        standin.server.Server.start();
        // this device has no browser that offers a custom tabs service
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        running.add(new Object[] {game, null, -1});
    }

    public GameActivity activity() {
        return game.get();
    }

    /** The activity on top, such as a screen the SDK opened. */
    public Activity top() {
        return ((ActivityController<?>) running.get(running.size() - 1)[0]).get();
    }

    /** Runs the device until done says so or timeoutMillis have passed; returns done's answer. */
    public boolean await(BooleanSupplier done, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            driveActivities();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idle();
        driveActivities();
        return done.getAsBoolean();
    }

    /** Robolectric keeps one queue of started activities: the one on top is taken as the starter. */
    private void driveActivities() {
        closeFinished();
        ShadowActivity shadow = shadowOf(top());
        Intent started;
        while ((started = shadow.getNextStartedActivity()) != null) {
            Activity starter = top();
            ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(started)) {
                shadow.getNextStartedActivityForResult();
            } else {
                forResult = null;
            }
            Class<?> target = activityClass(started);
            if (target == null || target == GameActivity.class) {
                System.out.println("  (outside the app: " + started + ")");
                browsed = Intent.ACTION_VIEW.equals(started.getAction()) && started.getData() != null ? started.getData() : browsed;
                if (forResult != null) {
                    deliverResult(starter, forResult.requestCode, Activity.RESULT_OK, new Intent());
                }
                continue;
            }
            ActivityController<?> singleTop = (started.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 ? running(target) : null;
            if (singleTop != null) {
                System.out.println("  (new intent to " + target.getSimpleName() + ")");
                singleTop.pause().newIntent(started).resume(); // as on a device: paused, new intent, resumed
                continue;
            }
            System.out.println("  (starts " + target.getSimpleName() + ")");
            ActivityController<?> child = Robolectric.buildActivity(target.asSubclass(Activity.class), started).setup();
            running.add(new Object[] {child, starter, forResult != null ? forResult.requestCode : -1});
        }
        closeFinished();
    }

    private ActivityController<?> running(Class<?> target) {
        for (int i = running.size() - 1; i >= 0; i--) {
            ActivityController<?> c = (ActivityController<?>) running.get(i)[0];
            if (c.get().getClass() == target && !c.get().isFinishing()) {
                return c;
            }
        }
        return null;
    }

    /**
     * What a sign-in page does once the user signed in (or not) on it: the page shown (a WebView
     * in the dialog or activity on top, else the page last opened in the browser) is loaded from
     * the server stand-in, and each address it redirects to goes to that WebView's client, or, from
     * the browser, the last one to the app as a link. With url given, that address goes instead.
     * Returns the last address handed on, or null if the page did not redirect.
     */
    public String redirect(String url) throws java.io.IOException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = find(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null);
        web = web != null ? web : find(top().getWindow().getDecorView());
        String page = web != null ? shadowOf(web).getLastLoadedUrl() : browsed != null ? browsed.toString() : null;
        for (int hops = 0; url == null && page != null && hops < 10; hops++) {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(page).openConnection();
            c.setInstanceFollowRedirects(false);
            String next = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
            c.disconnect();
            if (next == null) {
                return null;
            } else if (next.startsWith("http")) {
                if (web != null) {
                    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
                }
                page = next;
            } else {
                url = next;
            }
        }
        if (url == null) {
            return null;
        } else if (web != null) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        } else {
            top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        }
        return url;
    }

    private static WebView find(View view) {
        if (view instanceof WebView || !(view instanceof ViewGroup)) {
            return view instanceof WebView ? (WebView) view : null;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void closeFinished() {
        for (Object[] entry : new ArrayList<>(running)) {
            Activity activity = ((ActivityController<?>) entry[0]).get();
            if (entry[1] != null && activity.isFinishing()) {
                running.remove(entry);
                ShadowActivity finished = shadowOf(activity);
                System.out.println("  (" + activity.getClass().getSimpleName() + " closed with result " + finished.getResultCode() + ")");
                if ((int) entry[2] >= 0) {
                    deliverResult((Activity) entry[1], (int) entry[2], finished.getResultCode(), finished.getResultIntent());
                }
                ((ActivityController<?>) entry[0]).pause().stop().destroy();
            }
        }
    }

    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            java.lang.reflect.Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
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
