/*
 * Simulates the device around the game inside Robolectric. The constructor starts the server,
 * replaces the job scheduler, registers manifest receivers, adds the Play Games screens and opens
 * the game. The running list acts as the activity stack, holding each controller, its starter and
 * its request code. await repeatedly idles the main looper, fires due alarms, starts what the top
 * activity started and closes finished activities, handing their results back to the starter.
 * Dialogs, pages and permission requests are read from the shadows at each call, so every query
 * reflects the screen at that moment.
 */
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
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * What the device does around the game under Robolectric: starts the server stand-in, opens the
 * game's activity, runs the main looper, starts the activities the SDK starts, and hands their
 * results back to the activity that started them. Activities of other apps (sign-in screens of
 * the stand-ins, the games overlay) answer RESULT_OK at once; the stand-ins decide the outcome. The
 * Play Games app is installed: an intent for its screens pinned to this app fails to start, as on
 * a device.
 * The system's chooser takes its first choice; the system photo picker answers with the image
 * set by setPickedImage (none: the user backs out); the system's permission dialog waits for
 * answerPermissions. A WebView loads nothing here: what a page does (a link, a file input) is
 * handed to the screen's clients by link and showFileChooser.
 */
public class Host {
    /**
     * Static, so it can be set before a Host exists and stays set for later ones; null makes the
     * picker answer RESULT_CANCELED.
     */
    private static String pickedImage;
    /**
     * The game's entry has a null starter, so closeFinished never removes it; the last entry is
     * the activity on top.
     */
    private final List<Object[]> running = new ArrayList<>(); // {controller, parent, requestCode}
    private final ActivityController<GameActivity> game;
    /**
     * The URL last printed per WebView, so showPage prints a page only when it changes; weak keys
     * drop views of closed screens.
     */
    private final Map<WebView, String> pages = new WeakHashMap<>();
    /**
     * Denials so far per permission; the first one turns the rationale on, and any later one turns
     * it off.
     */
    private final Map<String, Integer> denials = new HashMap<>();
    /**
     * The request already answered, so askedPermissions reports no open dialog until the activity
     * asks again.
     */
    private Object answeredPermissions;
    private Uri browsed; // the page last opened in the browser (outside the app)

    public Host() {
        standin.server.Server.start();
        // this device has no browser that offers a custom tabs service
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // Robolectric records enqueued jobs but never runs them: this device's scheduler does
        ((ShadowContextImpl) Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext())).setSystemService(Context.JOB_SCHEDULER_SERVICE, deviceJobs == null ? deviceJobs = new DeviceJobs() : deviceJobs.restart());
        registerManifestReceivers();
        installPlayGames();
        // Set up after the receivers and package entries exist, so anything the activity does
        // while starting finds them; setup takes it through create, start and resume.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // Request code -1: the game has no starter to report a result to.
        running.add(new Object[] {game, null, -1});
    }

    public GameActivity activity() {
        return game.get();
    }

    /** The activity on top, such as a screen the SDK opened. */
    public Activity top() {
        // Never empty, since the game's entry is never removed.
        return ((ActivityController<?>) running.get(running.size() - 1)[0]).get();
    }

    /**
     * The user presses back on the dialog or screen on top. A dialog gets the back key; on a device, back on
     * an activity that does not take it itself ends in finishAfterTransition(), so in the activity's finish();
     * Robolectric's onBackPressed only marks the activity finished.
     */
    public void back() {
        if (dialog() != null) {
            // A key press is delivered as a down and then an up event.
            dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            top().finishAfterTransition();
        }
    }

    /** The image the user picks in the system photo picker (a content URI), or null: the user backs out. */
    public static void setPickedImage(String uri) {
        pickedImage = uri;
    }

    /** Whether the user has notifications on (on Android 13 and later: whether POST_NOTIFICATIONS was granted). */
    public static void setNotificationsEnabled(boolean enabled) {
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(enabled);
    }

    /** The WebView of the dialog or screen on top (an SDK activity, or an SDK page over the game), or null. */
    public WebView webView() {
        // A WebView in a showing dialog wins over one in the activity below it.
        WebView inDialog = dialog() == null ? null : lastWebView(dialog().getWindow().getDecorView());
        return inDialog != null ? inDialog : lastWebView(top().getWindow().getDecorView());
    }

    private static WebView lastWebView(View view) {
        WebView found = null;
        // A WebView counts only while its parent is shown, so hidden pages are skipped.
        if (view instanceof WebView && ((View) view.getParent()).isShown()) {
            found = (WebView) view;
        }
        // The depth-first walk keeps the last match, so of several visible WebViews the one added
        // last is returned; a WebView's own children are not searched.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView child = lastWebView(((ViewGroup) view).getChildAt(i));
                found = child != null ? child : found;
            }
        }
        return found;
    }

    /** The page on top navigates to url (a tap on a link, or a redirect): its WebViewClient decides, as WebView asks it. */
    public boolean link(String url) {
        WebView view = webView();
        WebViewClient client = view == null ? null : shadowOf(view).getWebViewClient();
        if (client == null) {
            return false;
        }
        // The request a tapped link makes: main-frame GET, with a user gesture and not a redirect.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The page is loaded only when the client declines the URL; true is returned whenever a
        // client was there, whichever way it decided.
        if (!client.shouldOverrideUrlLoading(view, request)) {
            view.loadUrl(url);
        }
        return true;
    }

    /**
     * The server answers the page on top with a redirect (a sign-in page of the stand-in): the
     * WebView hands each target to the client as for a link; from the browser (a custom tab, when
     * no WebView is on top), the target that leaves the web opens the app as a link would.
     * Returns the last target, or null.
     */
    public String redirect() throws java.io.IOException {
        WebView view = webView();
        // Starts from the URL the WebView last loaded, or else from the last page opened outside
        // the app; with neither, the loop does not run and null is returned.
        String url = view != null ? shadowOf(view).getLastLoadedUrl() : browsed != null ? browsed.toString() : null;
        String location = null;
        // At most ten hops, and only while the URL starts with http. A 302 to another http page
        // and then a 302 to a non-web scheme is two hops and returns that last target.
        for (int hops = 0; url != null && url.startsWith("http") && hops < 10; hops++, url = location) {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            // The connection does not follow redirects itself, so each Location is seen and handed
            // on one at a time.
            connection.setInstanceFollowRedirects(false);
            // Only 3xx answers continue: 302 / 100 is 3 and its Location is taken, while 200 / 100
            // is 2 and ends the chain with null.
            location = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
            connection.disconnect();
            // With a WebView on top each target goes through link, so the page's client decides on
            // it; no redirect, or no client, returns null.
            if (location == null || view != null && !link(location)) {
                return null;
            } else if (view == null && !location.startsWith("http")) {
                // From outside the app, a non-web target becomes a browsable VIEW intent for
                // driveActivities to resolve, and the loop stops because the target is not http.
                top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE));
            }
        }
        return location;
    }

    /** The page on top asks for a file (an input of type file tapped): its WebChromeClient opens the chooser. */
    public boolean showFileChooser(ValueCallback<Uri[]> callback) {
        WebView view = webView();
        WebChromeClient chrome = view == null ? null : shadowOf(view).getWebChromeClient();
        // Offers one image file input and passes the callback that gets the chosen URIs; false
        // without a WebView or WebChromeClient, or when the client declines.
        return chrome != null && chrome.onShowFileChooser(view, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
    }

    /**
     * The page on top opens url in a new window (a link with target _blank, window.open): its WebChromeClient
     * makes the window, whose WebViewClient then gets url.
     */
    public boolean newWindow(String url) {
        WebView view = webView();
        WebChromeClient chrome = view == null ? null : shadowOf(view).getWebChromeClient();
        // The client puts the new window's WebView into the WebViewTransport carried by this
        // message, and it is read back from there.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = view == null ? null : view.new WebViewTransport();
        if (chrome == null || !chrome.onCreateWindow(view, false, true, message)) {
            return false;
        }
        WebView window = ((WebView.WebViewTransport) message.obj).getWebView();
        // The new window's WebViewClient decides on url, and its answer is returned.
        return shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url);
    }

    /** The permissions the system's dialog asks for on the screen on top, or null when it is not open. */
    public String[] askedPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        // The last request stays recorded after it is answered, so comparing it with
        // answeredPermissions tells an open dialog from a closed one.
        return request == null || request == answeredPermissions ? null : request.requestedPermissions;
    }

    /**
     * The user answers the system's permission dialog. As on Android 11 and later, the system asks
     * for a rationale after one denial and asks no more after a second (shouldShowRequestPermissionRationale).
     */
    public boolean answerPermissions(boolean allow) {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (askedPermissions() == null) {
            return false;
        }
        // Marked before the callback runs, so a request the activity makes from
        // onRequestPermissionsResult counts as a new open dialog.
        answeredPermissions = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
                // The first denial gives 1 and sets the rationale flag true; the second gives 2
                // and sets it false, as every later one does.
                int denied = denials.merge(permission, 1, Integer::sum);
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, denied == 1);
            }
            // Granting this permission also turns notifications on in the NotificationManager.
            if (allow && permission.equals("android.permission.POST_NOTIFICATIONS")) {
                setNotificationsEnabled(true);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Every permission in the request gets the same answer, and the results go straight to the
        // activity on top.
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** The dialog open on top, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog gives null, so back and press then go to the activity.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs the device until done says so or timeoutMillis have passed; returns done's answer. */
    public boolean await(BooleanSupplier done, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // One pass runs queued main-looper work, fires due alarms, starts and closes activities
        // and prints a new page, then sleeps 20 ms so wall-clock time advances. The loop runs at
        // least once, even when done is already true.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            fireDueAlarms();
            driveActivities();
            showPage();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
        // A final idle and activity pass after the loop, so the work posted during the last check
        // also runs before done is read again.
        shadowOf(Looper.getMainLooper()).idle();
        driveActivities();
        return done.getAsBoolean();
    }

    /**
     * Robolectric keeps one queue of started activities, most recent first: what is queued was
     * started by the one on top, and what a new activity starts as it is set up, by that one. They
     * start in the order they were started in, the last one on top.
     */
    private void driveActivities() {
        // Closing first makes the right activity the starter; closing again handles activities
        // that finished while being set up.
        closeFinished();
        startFrom(top());
        closeFinished();
    }

    private void startFrom(Activity starter) {
        ShadowActivity shadow = shadowOf(starter);
        List<Object[]> batch = new ArrayList<>(); // {intent, requestCode}
        Intent started;
        // Robolectric returns the newest start first, so inserting at index 0 puts the batch back
        // in start order.
        while ((started = shadow.getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
            int requestCode = -1;
            // A start counts as for-result only if the next for-result record has an equal intent;
            // that record is then consumed, and otherwise the request code stays -1.
            if (forResult != null && forResult.intent.filterEquals(started)) {
                requestCode = shadow.getNextStartedActivityForResult().requestCode;
            }
            batch.add(0, new Object[] {started, requestCode});
        }
        for (Object[] next : batch) {
            started = (Intent) next[0];
            int requestCode = (int) next[1];
            // The chooser is resolved to its wrapped intent, as if the user picked the first
            // choice.
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                started = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                System.out.println("  (the chooser: the user picks " + started + ")");
            }
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                continue; // the system's permission dialog: answered by answerPermissions
            }
            Class<?> target = activityClass(started);
            // An explicit intent to the game goes to onNewIntent instead of starting a second game
            // activity.
            if (target == GameActivity.class && started.getComponent() != null) { // e.g. a tapped notification
                System.out.println("  (the game gets " + started + ")");
                game.newIntent(started);
                continue;
            }
            // An intent pinned to this package with no class here, which resolves once the package
            // is dropped, such as the Play Games screens from installPlayGames, fails with
            // ActivityNotFoundException thrown out of await.
            if (target == null && RuntimeEnvironment.getApplication().getPackageName().equals(started.getPackage())
                    && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(new Intent(started).setPackage(null), 0) != null) {
                throw new android.content.ActivityNotFoundException("No Activity found to handle " + started); // as the system answers
            }
            // With no class here, or as an implicit intent to the game, the start is treated as
            // another app's. A VIEW with data is remembered for redirect. A for-result start is
            // answered at once, with the picked image for a picker or RESULT_OK and an empty
            // intent otherwise.
            if (target == null || target == GameActivity.class) {
                System.out.println("  (outside the app: " + started + ")");
                browsed = Intent.ACTION_VIEW.equals(started.getAction()) && started.getData() != null ? started.getData() : browsed;
                if (requestCode >= 0 && isPicker(started)) {
                    System.out.println("  (the user picks " + pickedImage + ")");
                    deliverResult(starter, requestCode, pickedImage != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                            pickedImage != null ? new Intent().setData(Uri.parse(pickedImage)) : null);
                } else if (requestCode >= 0) {
                    deliverResult(starter, requestCode, Activity.RESULT_OK, new Intent());
                }
                continue;
            }
            // With FLAG_ACTIVITY_SINGLE_TOP, the newest unfinished activity of that class anywhere
            // in the list takes the intent, not only the one on top.
            ActivityController<?> singleTop = (started.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 ? running(target) : null;
            if (singleTop != null) {
                System.out.println("  (new intent to " + target.getSimpleName() + ")");
                singleTop.pause().newIntent(started).resume(); // as on a device: paused, new intent, resumed
                continue;
            }
            System.out.println("  (starts " + target.getSimpleName() + ")");
            // The new activity is set up with its intent and recorded with its starter and request
            // code. What it starts while set up is followed recursively, so a chain of starts ends
            // with the last on top.
            ActivityController<?> child = Robolectric.buildActivity(target.asSubclass(Activity.class), started).setup();
            running.add(new Object[] {child, starter, requestCode});
            startFrom(child.get());
        }
    }

    /**
     * The device recreates the running activity of that class (a rotation, or its memory reclaimed): a new
     * instance from its saved state, which gets the results of what the old one started.
     */
    public void recreate(Class<?> target) {
        // The old instance is read before recreate, so starter links can be moved from it to the
        // new instance and results reach a live activity.
        Activity old = running(target).get();
        Activity recreated = running(target).recreate().get();
        for (Object[] entry : running) {
            entry[1] = entry[1] == old ? recreated : entry[1];
        }
    }

    private ActivityController<?> running(Class<?> target) {
        // Searched from the top down, skipping finishing activities; null if none matches.
        for (int i = running.size() - 1; i >= 0; i--) {
            ActivityController<?> c = (ActivityController<?>) running.get(i)[0];
            if (c.get().getClass() == target && !c.get().isFinishing()) {
                return c;
            }
        }
        return null;
    }

    private static boolean isPicker(Intent intent) {
        // String.valueOf turns a null action into "null", so an intent without an action is never
        // a picker.
        String action = String.valueOf(intent.getAction());
        return action.equals(MediaStore.ACTION_PICK_IMAGES) || action.equals(Intent.ACTION_OPEN_DOCUMENT)
                || action.equals(Intent.ACTION_GET_CONTENT) || action.equals(Intent.ACTION_PICK);
    }

    /** Prints the page a WebView on top was told to load. */
    private void showPage() {
        WebView view = webView();
        String url = view == null ? null : shadowOf(view).getLastLoadedUrl();
        // put returns the previous URL, so a page prints once per WebView and change; the same URL
        // loaded twice prints once.
        if (url != null && !url.equals(pages.put(view, url))) {
            System.out.println("  (page " + url + ")");
        }
    }

    private void closeFinished() {
        // Iterates over a copy because entries are removed in the loop; the game's entry, with its
        // null starter, is never closed here.
        for (Object[] entry : new ArrayList<>(running)) {
            Activity activity = ((ActivityController<?>) entry[0]).get();
            if (entry[1] != null && activity.isFinishing()) {
                running.remove(entry);
                ShadowActivity finished = shadowOf(activity);
                System.out.println("  (" + activity.getClass().getSimpleName() + " closed with result " + finished.getResultCode() + ")");
                // Only a start made for result reports back, to the starter recorded in the entry,
                // before the finished activity is paused, stopped and destroyed.
                if ((int) entry[2] >= 0) {
                    deliverResult((Activity) entry[1], (int) entry[2], finished.getResultCode(), finished.getResultIntent());
                }
                ((ActivityController<?>) entry[0]).pause().stop().destroy();
            }
        }
    }

    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            // onActivityResult is protected, so it is called reflectively; the call still reaches
            // the activity's override.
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
                // An explicit component is loaded by class name without a manifest check;
                // otherwise the package manager resolves it. A class not on the class path gives
                // null, which driveActivities treats as another app.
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
        // Counts the shown notifications first, so the wait after delivery ends when one more
        // appears, within 10 s.
        int before = notifications().size();
        ServiceController<com.welbelor.mocaa.FcmService> fcm = Robolectric.buildService(com.welbelor.mocaa.FcmService.class).create();
        com.google.firebase.messaging.FirebaseMessagingService.deliver(fcm.get(), "sender", data, null);
        fcm.destroy();
        return shownAfter(before, 10000);
    }

    /** Runs the device until the next alarm has fired and its notification is shown; returns it, or null. */
    public Notification awaitAlarm(long timeoutMillis) {
        // Returns null at once when no alarm is scheduled; otherwise it waits for the count to
        // rise, whatever caused it.
        return alarms().isEmpty() ? null : shownAfter(notifications().size(), timeoutMillis);
    }

    private Notification shownAfter(int before, long timeoutMillis) {
        // The newest non-summary notification once the count exceeds before, or null on timeout.
        return await(() -> notifications().size() > before, timeoutMillis) ? notifications().get(notifications().size() - 1) : null;
    }

    /** The notifications on the screen, oldest first, group summaries left out. */
    public List<Notification> notifications() {
        List<Notification> shown = new ArrayList<>();
        for (Notification n : shadowOf(nm()).getAllNotifications()) {
            // Summaries are left out, so counts and "newest" refer to the individual
            // notifications.
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                shown.add(n);
            }
        }
        return shown;
    }

    /** The user taps the newest notification: its content intent is sent (the game gets it as a new intent). */
    public void tapLastNotification() throws PendingIntent.CanceledException {
        List<Notification> shown = notifications();
        // With no notification shown, get(-1) throws IndexOutOfBoundsException.
        shown.get(shown.size() - 1).contentIntent.send();
        // done is never true, so this runs the device for a fixed 200 ms while the sent intent is
        // delivered and started.
        await(() -> false, 200);
    }

    public List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Alarms whose time has come fire, as AlarmManager fires them (sending their PendingIntent). */
    private void fireDueAlarms() {
        ShadowAlarmManager am = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms()) {
            // Due means a trigger time at or before the current wall-clock time.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                am.fireAlarm(alarm);
            }
        }
    }

    /** The device restarts: its alarms are gone, and BOOT_COMPLETED goes to the app's receivers. */
    public void boot() {
        // The alarm manager's recorded alarms are reset before BOOT_COMPLETED is sent; the 200 ms
        // run then lets receivers handle it.
        ShadowAlarmManager.reset();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> false, 200);
    }

    /** Robolectric delivers broadcasts only to registered receivers: the manifest's are registered, with their filters. */
    private static void registerManifestReceivers() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        try {
            // Each manifest receiver gets a fresh instance and one filter merging the actions of
            // its declared filters; categories and data are not copied, so matching is by action
            // only.
            for (android.content.pm.ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_RECEIVERS).receivers) {
                android.content.IntentFilter filter = new android.content.IntentFilter();
                for (android.content.IntentFilter declared : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(new android.content.ComponentName(app, info.name))) {
                    declared.actionsIterator().forEachRemaining(filter::addAction);
                }
                // Each receiver class needs a no-argument constructor; a missing class or
                // constructor becomes an IllegalStateException.
                app.registerReceiver((android.content.BroadcastReceiver) Class.forName(info.name).getDeclaredConstructor().newInstance(), filter, Context.RECEIVER_NOT_EXPORTED);
            }
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Play Games app: its achievements and leaderboard screens (the stand-in's intents) are that app's activities. */
    private static void installPlayGames() {
        for (String screen : new String[] {"com.google.android.gms.games.SHOW_ACHIEVEMENTS", "com.google.android.gms.games.SHOW_LEADERBOARD"}) {
            // The action name doubles as the activity name in the Play Games package, and a filter
            // for that action makes an implicit intent resolve to it.
            android.content.ComponentName activity = new android.content.ComponentName("com.google.android.play.games", screen);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, new android.content.IntentFilter(screen));
        }
    }

    private static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static DeviceJobs deviceJobs;

    /**
     * The system's job scheduler as far as JobIntentService needs it: enqueued work waits per job id; the
     * job's service is created and bound, started with JobParameters whose callback hands the work out,
     * and destroyed when no work is left.
     */
    static final class DeviceJobs extends android.app.JobSchedulerImpl { // Robolectric's for the rest
        DeviceJobs() {
            super(RuntimeEnvironment.getApplication(), null);
        }

        /**
         * Queued work per job id; a job's queue is made on its first enqueue and kept, empty,
         * after the job ends.
         */
        private final Map<Integer, ArrayDeque<JobWorkItem>> work = new java.util.HashMap<>();
        /**
         * Job ids whose service is started and not yet out of work; another enqueue for such an id
         * only adds to its queue.
         */
        private final Set<Integer> running = new HashSet<>();
        /**
         * Counts up over all jobs and survives restart, so work ids stay unique across Hosts.
         */
        private int workIds;
        private int boots; // work of an earlier device (test) is not handed to a new one

        synchronized DeviceJobs restart() {
            // Bumping boots makes services started before this restart get no more work from their
            // callbacks.
            boots++;
            work.clear();
            running.clear();
            return this;
        }

        @Override
        public synchronized int enqueue(JobInfo job, JobWorkItem item) {
            item.setWorkId(++workIds);
            work.computeIfAbsent(job.getId(), id -> new ArrayDeque<>()).add(item);
            // Only an enqueue for a job not running posts a start, and the start runs on the main
            // looper at the next idle of await.
            if (running.add(job.getId())) {
                new Handler(Looper.getMainLooper()).post(() -> start(job));
            }
            // Always reports success; the job's constraints are not checked.
            return RESULT_SUCCESS;
        }

        private void start(JobInfo job) {
            // The boot number at start; a callback from an older boot returns null and leaves the
            // current queues alone.
            int boot = boots;
            try {
                Intent bind = new Intent().setComponent(job.getService());
                // The service is built from the job's component class and created, then bound with
                // the same intent.
                ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class), bind).create();
                IJobCallback callback = new IJobCallback.Stub() {
                    public JobWorkItem dequeueWork(int jobId) {
                        synchronized (DeviceJobs.this) {
                            JobWorkItem next = boot == boots ? work.get(jobId).poll() : null;
                            // The dequeue that finds the queue empty marks the job not running, so
                            // the next enqueue starts a new service. It posts the service's
                            // destroy rather than running it inside the callback.
                            if (next == null && boot == boots) {
                                running.remove(jobId); // no work left: the job ends and the service is unbound
                                new Handler(Looper.getMainLooper()).post(service::destroy);
                            }
                            return next;
                        }
                    }
                    // Completion, finishing and the other reports are accepted and ignored, so a
                    // job ends only through an empty dequeue.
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
                // JobParameters carries the callback's binder, so the service's dequeueWork calls
                // land in the callback above; the id and both extras come from the JobInfo, the
                // other arguments are empty.
                engine.startJob(new JobParameters(callback.asBinder(), null, job.getId(), job.getExtras(), job.getTransientExtras(),
                        null, 0, false, false, false, null, null, null));
            } catch (ClassNotFoundException | RemoteException e) {
                // A missing service class or a failing binder call surfaces as
                // IllegalStateException on the main looper.
                throw new IllegalStateException(e);
            }
        }

    }
}
