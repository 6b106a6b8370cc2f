package com.welbelor.dragonsword.google.cbt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * What the device does around the game under Robolectric: starts the server stand-in, opens the
 * game's activity, runs the main looper, starts the activities the SDK starts, and hands their
 * results back to the activity that started them. Activities of other apps (sign-in screens of
 * the stand-ins, the games overlay) answer RESULT_OK at once; the stand-ins decide the outcome.
 * The system's chooser takes its first choice; the system photo picker answers with the image
 * set by setPickedImage (none: the user backs out); the system's permission dialog waits for
 * answerPermissions. A WebView loads nothing here: what a page does (a link, a file input) is
 * handed to the screen's clients by link and showFileChooser.
 */
public class Host {
    private static String pickedImage;
    private final List<Object[]> running = new ArrayList<>(); // {controller, parent, requestCode}
    private final ActivityController<GameActivity> game;
    private final Map<WebView, String> pages = new WeakHashMap<>();
    private final Map<String, Integer> denials = new HashMap<>();
    private Object answeredPermissions;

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

    /** The image the user picks in the system photo picker (a content URI), or null: the user backs out. */
    public static void setPickedImage(String uri) {
        pickedImage = uri;
    }

    /** Whether the user has notifications on (on Android 13 and later: whether POST_NOTIFICATIONS was granted). */
    public static void setNotificationsEnabled(boolean enabled) {
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(enabled);
    }

    /** The WebView of the screen on top (an SDK activity, or an SDK page over the game), or null. */
    public WebView webView() {
        return lastWebView(top().getWindow().getDecorView());
    }

    private static WebView lastWebView(View view) {
        WebView found = null;
        if (view instanceof WebView && ((View) view.getParent()).isShown()) {
            found = (WebView) view;
        }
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
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        if (!client.shouldOverrideUrlLoading(view, request)) {
            view.loadUrl(url);
        }
        return true;
    }

    /**
     * The server answers the page on top with a redirect (a sign-in page of the stand-in): the
     * WebView hands its target to the client as for a link. Returns the target, or null.
     */
    public String redirect() throws java.io.IOException {
        WebView view = webView();
        String url = view == null ? null : shadowOf(view).getLastLoadedUrl();
        if (url == null || !url.startsWith("http")) {
            return null;
        }
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
        connection.disconnect();
        return location != null && link(location) ? location : null;
    }

    /** The page on top asks for a file (an input of type file tapped): its WebChromeClient opens the chooser. */
    public boolean showFileChooser(ValueCallback<Uri[]> callback) {
        WebView view = webView();
        WebChromeClient chrome = view == null ? null : shadowOf(view).getWebChromeClient();
        return chrome != null && chrome.onShowFileChooser(view, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
    }

    /** The permissions the system's dialog asks for on the screen on top, or null when it is not open. */
    public String[] askedPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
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
        answeredPermissions = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
                int denied = denials.merge(permission, 1, Integer::sum);
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, denied == 1);
            }
            if (allow && permission.equals("android.permission.POST_NOTIFICATIONS")) {
                setNotificationsEnabled(true);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** The dialog open on top, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs the device until done says so or timeoutMillis have passed; returns done's answer. */
    public boolean await(BooleanSupplier done, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            driveActivities();
            showPage();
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

    /**
     * Robolectric keeps one queue of started activities, most recent first: what is queued was
     * started by the one on top, and what a new activity starts as it is set up, by that one. They
     * start in the order they were started in, the last one on top.
     */
    private void driveActivities() {
        closeFinished();
        startFrom(top());
        closeFinished();
    }

    private void startFrom(Activity starter) {
        ShadowActivity shadow = shadowOf(starter);
        List<Object[]> batch = new ArrayList<>(); // {intent, requestCode}
        Intent started;
        while ((started = shadow.getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
            int requestCode = -1;
            if (forResult != null && forResult.intent.filterEquals(started)) {
                requestCode = shadow.getNextStartedActivityForResult().requestCode;
            }
            batch.add(0, new Object[] {started, requestCode});
        }
        for (Object[] next : batch) {
            started = (Intent) next[0];
            int requestCode = (int) next[1];
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                started = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                System.out.println("  (the chooser: the user picks " + started + ")");
            }
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                continue; // the system's permission dialog: answered by answerPermissions
            }
            Class<?> target = activityClass(started);
            if (target == null || target == GameActivity.class) {
                System.out.println("  (outside the app: " + started + ")");
                if (requestCode >= 0 && isPicker(started)) {
                    System.out.println("  (the user picks " + pickedImage + ")");
                    deliverResult(starter, requestCode, pickedImage != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                            pickedImage != null ? new Intent().setData(Uri.parse(pickedImage)) : null);
                } else if (requestCode >= 0) {
                    deliverResult(starter, requestCode, Activity.RESULT_OK, new Intent());
                }
                continue;
            }
            System.out.println("  (starts " + target.getSimpleName() + ")");
            ActivityController<?> child = Robolectric.buildActivity(target.asSubclass(Activity.class), started).setup();
            running.add(new Object[] {child, starter, requestCode});
            startFrom(child.get());
        }
    }

    private static boolean isPicker(Intent intent) {
        String action = String.valueOf(intent.getAction());
        return action.equals(MediaStore.ACTION_PICK_IMAGES) || action.equals(Intent.ACTION_OPEN_DOCUMENT)
                || action.equals(Intent.ACTION_GET_CONTENT) || action.equals(Intent.ACTION_PICK);
    }

    /** Prints the page a WebView on top was told to load. */
    private void showPage() {
        WebView view = webView();
        String url = view == null ? null : shadowOf(view).getLastLoadedUrl();
        if (url != null && !url.equals(pages.put(view, url))) {
            System.out.println("  (page " + url + ")");
        }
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
