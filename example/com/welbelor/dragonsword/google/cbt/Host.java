package com.welbelor.dragonsword.google.cbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
        // Robolectric records enqueued jobs but never runs them: this device's scheduler does
        ((ShadowContextImpl) Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext())).setSystemService(Context.JOB_SCHEDULER_SERVICE, JOBS == null ? JOBS = new DeviceJobs() : JOBS.restart());
        registerManifestReceivers();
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
            fireDueAlarms();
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
            if (target == GameActivity.class && started.getComponent() != null) { // e.g. a tapped notification
                System.out.println("  (the game gets " + started + ")");
                game.newIntent(started);
                continue;
            }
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

    // ---- the device's part for pushes: FCM delivery, alarms, notifications, boot ----

    /** FCM hands a data push to the app's messaging service; runs the device until it is shown, and returns it (or null). */
    public Notification push(Map<String, String> data) {
        int before = notifications().size();
        ServiceController<com.welbelor.mocaa.FcmService> fcm = Robolectric.buildService(com.welbelor.mocaa.FcmService.class).create();
        com.google.firebase.messaging.FirebaseMessagingService.deliver(fcm.get(), "sender", data, null);
        fcm.destroy();
        return shownAfter(before, 10000);
    }

    /** Runs the device until the next alarm has fired and its notification is shown; returns it, or null. */
    public Notification awaitAlarm(long timeoutMillis) {
        return alarms().isEmpty() ? null : shownAfter(notifications().size(), timeoutMillis);
    }

    private Notification shownAfter(int before, long timeoutMillis) {
        return await(() -> notifications().size() > before, timeoutMillis) ? notifications().get(notifications().size() - 1) : null;
    }

    /** The notifications on the screen, oldest first, group summaries left out. */
    public List<Notification> notifications() {
        List<Notification> shown = new ArrayList<>();
        for (Notification n : shadowOf(nm()).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                shown.add(n);
            }
        }
        return shown;
    }

    /** The user taps the newest notification: its content intent is sent (the game gets it as a new intent). */
    public void tapLastNotification() throws PendingIntent.CanceledException {
        List<Notification> shown = notifications();
        shown.get(shown.size() - 1).contentIntent.send();
        await(() -> false, 200);
    }

    public List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Alarms whose time has come fire, as AlarmManager fires them (sending their PendingIntent). */
    private void fireDueAlarms() {
        ShadowAlarmManager am = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                am.fireAlarm(alarm);
            }
        }
    }

    /** The device restarts: its alarms are gone, and BOOT_COMPLETED goes to the app's receivers. */
    public void boot() {
        ShadowAlarmManager.reset();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> false, 200);
    }

    /** Robolectric delivers broadcasts only to registered receivers: the manifest's are registered, with their filters. */
    private static void registerManifestReceivers() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        try {
            for (android.content.pm.ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_RECEIVERS).receivers) {
                android.content.IntentFilter filter = new android.content.IntentFilter();
                for (android.content.IntentFilter declared : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(new android.content.ComponentName(app, info.name))) {
                    declared.actionsIterator().forEachRemaining(filter::addAction);
                }
                app.registerReceiver((android.content.BroadcastReceiver) Class.forName(info.name).getDeclaredConstructor().newInstance(), filter, Context.RECEIVER_NOT_EXPORTED);
            }
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static DeviceJobs JOBS;

    /**
     * The system's job scheduler as far as JobIntentService needs it: enqueued work waits per job id; the
     * job's service is created and bound, started with JobParameters whose callback hands the work out,
     * and destroyed when no work is left.
     */
    static final class DeviceJobs extends android.app.JobSchedulerImpl { // Robolectric's for the rest
        DeviceJobs() {
            super(RuntimeEnvironment.getApplication(), null);
        }

        private final Map<Integer, ArrayDeque<JobWorkItem>> work = new java.util.HashMap<>();
        private final Set<Integer> running = new HashSet<>();
        private int workIds;
        private int boots; // work of an earlier device (test) is not handed to a new one

        synchronized DeviceJobs restart() {
            boots++;
            work.clear();
            running.clear();
            return this;
        }

        @Override
        public synchronized int enqueue(JobInfo job, JobWorkItem item) {
            item.setWorkId(++workIds);
            work.computeIfAbsent(job.getId(), id -> new ArrayDeque<>()).add(item);
            if (running.add(job.getId())) {
                new Handler(Looper.getMainLooper()).post(() -> start(job));
            }
            return RESULT_SUCCESS;
        }

        private void start(JobInfo job) {
            int boot = boots;
            try {
                Intent bind = new Intent().setComponent(job.getService());
                ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class), bind).create();
                IJobCallback callback = new IJobCallback.Stub() {
                    public JobWorkItem dequeueWork(int jobId) {
                        synchronized (DeviceJobs.this) {
                            JobWorkItem next = boot == boots ? work.get(jobId).poll() : null;
                            if (next == null && boot == boots) {
                                running.remove(jobId); // no work left: the job ends and the service is unbound
                                new Handler(Looper.getMainLooper()).post(service::destroy);
                            }
                            return next;
                        }
                    }
                    public boolean completeWork(int jobId, int workId) { return true; }
                    public void jobFinished(int jobId, boolean reschedule) { }
                    public void acknowledgeStartMessage(int jobId, boolean ongoing) { }
                    public void acknowledgeStopMessage(int jobId, boolean reschedule) { }
                    public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) { }
                    public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) { }
                    public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long down, long up) { }
                    public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long down, long up) { }
                    public void setNotification(int jobId, int id, Notification notification, int policy) { }
                };
                IJobService engine = IJobService.Stub.asInterface(service.get().onBind(bind));
                engine.startJob(new JobParameters(callback.asBinder(), null, job.getId(), job.getExtras(), job.getTransientExtras(),
                        null, 0, false, false, false, null, null, null));
            } catch (ClassNotFoundException | RemoteException e) {
                throw new IllegalStateException(e);
            }
        }

    }
}
