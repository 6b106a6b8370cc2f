package com.welbelor.dragonsword.google.cbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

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
                if (forResult != null) {
                    deliverResult(starter, forResult.requestCode, Activity.RESULT_OK, new Intent());
                }
                continue;
            }
            System.out.println("  (starts " + target.getSimpleName() + ")");
            ActivityController<?> child = Robolectric.buildActivity(target.asSubclass(Activity.class), started).setup();
            running.add(new Object[] {child, starter, forResult != null ? forResult.requestCode : -1});
        }
        closeFinished();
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
