/*
 * Turns a push payload Bundle into the parts of a notification and posts built notifications.
 * parseParams validates the bundle and reads its string values into a map with defaults. It also
 * downloads the icon and image bitmaps on the calling thread and adds a PendingIntent that reopens
 * the launcher activity with the push's ids and deep link. sendNotification posts a notification
 * and an optional group summary. Notification ids and PendingIntent request codes come from one
 * counter kept in SharedPreferences, and a single instance is shared through a holder class.
 */
package com.welbelor.mocaa;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushNotificationHelper {

    private static final String TAG = MocaaLog.MocaaModule.MocaaPush.toString();

    /**
     * Used only inside downloadBitmap to leave early on an empty URL; its catch is empty, unlike
     * the general one that logs.
     */
    class EmptyUrlException extends Exception {}

    /**
     * The holder class is initialized on the first getInstance call, which creates the single
     * instance; class initialization makes this thread-safe.
     */
    static class InstanceHolder {
        public static PushNotificationHelper instance = new PushNotificationHelper();
    }

    public static PushNotificationHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Reads the stored counter, adds one, saves it with apply and returns it: the first call
     * returns 1, then 2, and so on. If preferences fail, 1 is returned without saving. Every call
     * advances the counter, so the request code in parseParams and the id in sendNotification come
     * from separate calls.
     */
    private int nextNotificationId(Context context) {
        int nextId = 1;
        try {
            SharedPreferences prefs = context.getSharedPreferences("WZPush", Context.MODE_PRIVATE);
            int currentId = prefs.getInt("notification_id", 0);
            nextId = (currentId + 1);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("notification_id", nextId);
            editor.apply();
        }
        catch (Exception e) {
        }
        return nextId;
    }

    /**
     * True only when the top activity of the most recent running task belongs to this package; an
     * empty task list or empty package name gives false.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        boolean isTop = false;

        if (taskInfo != null && taskInfo.size() > 0) {
            String foregroundPackageName = taskInfo.get(0).topActivity.getPackageName();
            if (!TextUtils.isEmpty(foregroundPackageName)) {
                isTop = foregroundPackageName.equals(context.getPackageName());
            }
        }

        return isTop;
    }

    /**
     * Resolves the class of the package's launcher activity; any failure, such as a missing launch
     * intent, is logged and yields null.
     */
    public Class<?> getMainActivityClass(Context context) {
        Class<?> cls = null;
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ComponentName componentName = intent.getComponent();
            String className = componentName.getClassName();

            cls = Class.forName(className);
        }
        catch (Exception e) {
            MocaaLog.logError(TAG, e);
        }
        return cls;
    }

    /**
     * Fails fast on an empty bundle, an empty message or no launcher activity. All values are read
     * as strings and numbers are parsed with defaults, so a badge of "5" becomes 5 while a missing
     * or "x" badge becomes 0. Title, message, sound, icon and image default to "", push_id and
     * deep_link to null, grade to 3 and category to "-".
     */
    public Map<String, Object> parseParams(Context context, Bundle data) throws Exception {
        if (null == data || data.isEmpty()) {
            throw new Exception("Bundle is null or empty");
        }

        String message = getStringOrDefault(data, "message", "");
        if (TextUtils.isEmpty(message)) {
            throw new Exception("Message is null or empty");
        }

        Class cls = getMainActivityClass(context);
        if (null == cls) {
            throw new Exception("Cannot find main activity");
        }

        // An id of 0 from the push_icon lookup falls back to the application icon.
        int smallIconId = MocaaUtils.getDrawableResourceId(context, "push_icon");
        if (smallIconId == 0) {
            smallIconId = MocaaUtils.getApplicationIcon(context);
        }

        Map<String, Object> params = new HashMap<String, Object>();

        int pushNo = getIntOrDefault(data, "push_no", 0);
        params.put("push_no", pushNo);

        String pushId = getStringOrDefault(data, "push_id", null);
        params.put("push_id", pushId);

        int gameAccountNo = getIntOrDefault(data, "game_account_no", 0);
        params.put("game_account_no", gameAccountNo);

        String deepLink = getStringOrDefault(data, "deep_link", null);
        params.put("deep_link", deepLink);

        int badge = getIntOrDefault(data, "badge", 0);
        params.put("badge", badge);

        String title = getStringOrDefault(data, "title", "");
        params.put("title", title);

        String messageString = getStringOrDefault(data, "message", "");
        params.put("message", messageString);

        String sound = getStringOrDefault(data, "sound", "");
        Uri soundUri = getSoundUri(context, sound);
        params.put("sound", soundUri);

        params.put("small_icon_id", smallIconId);

        // Both downloads block until done; an empty or failing URL leaves the value null.
        String iconUrl = getStringOrDefault(data, "icon", "");
        Bitmap iconBitmap = downloadBitmap(iconUrl);
        params.put("icon", iconBitmap);

        String imageUrl = getStringOrDefault(data, "image", "");
        Bitmap imageBitmap = downloadBitmap(imageUrl);
        params.put("image", imageBitmap);

        String channel = getStringOrDefault(data, "channel", "");
        params.put("channel", channel);

        params.put("target", cls);

        int grade = getIntOrDefault(data, "grade", 3);
        params.put("grade", grade);

        // The category is stored under custom_resource_id, not under its own key.
        String category = getStringOrDefault(data, "category", "-");
        params.put("custom_resource_id", category);

        // Only push_no, push_id, deep_link and game_account_no travel with the intent; the display
        // fields stay in the map.
        Bundle pushExtra = new Bundle();
        pushExtra.putInt("push_no", (int)params.get("push_no"));
        pushExtra.putString("push_id", (String)params.get("push_id"));
        pushExtra.putString("deep_link", (String)params.get("deep_link"));
        pushExtra.putInt("game_account_no", (int)params.get("game_account_no"));

        Intent intent = new Intent(context, cls);
        // CLEAR_TOP with SINGLE_TOP reuses an existing launcher activity instance, closing
        // activities above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE", pushExtra);

        // A request code of its own gives each push its own PendingIntent, so a newer push does not
        // replace the extras that an earlier notification opens with.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, nextNotificationId(context), intent, PendingIntentFlags.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, true));
        params.put("intent", pendingIntent);

        // The launcher badge is updated only while the app is in the foreground.
        if (isAppInForeground(context)) {
            MocaaUtils.updateBadge(context, cls.getName(), (int) params.get("badge"));
        }
        return params;
    }

    /**
     * Each notification gets a new counter id so it does not replace an earlier one, while the
     * group summary always uses id 0, so a later summary replaces the previous one.
     */
    public void sendNotification(Context context, Notification notification, Notification notificationGroup) throws Exception {
        if (null == context) {
            throw new Exception("Context is null");
        }
        if (null == notification) {
            throw new Exception("Notification is null");
        }

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(nextNotificationId(context), notification);
        if (null != notificationGroup) {
            manager.notify(0, notificationGroup);
        }
    }

    /**
     * Bundle.getString returns null for a missing key or a non-string value, and either case gets
     * the default.
     */
    private String getStringOrDefault(Bundle data, String key, String defaultValue) {
        return (data.getString(key) != null) ? data.getString(key) : defaultValue;
    }

    /**
     * Values arrive as strings; a missing key makes parseInt(null) throw, which, like any bad
     * number, keeps the default.
     */
    private int getIntOrDefault(Bundle data, String key, int defaultValue) {
        int value = defaultValue;
        try {
            value = Integer.parseInt(data.getString(key));
        }
        catch (Exception e) {
        }
        return value;
    }

    /**
     * Returns null for an empty URL, a failed connection or data BitmapFactory cannot decode; the
     * connection is disconnected whenever one was opened.
     */
    private Bitmap downloadBitmap(String strUrl) {
        Bitmap iconBitmap = null;
        HttpURLConnection urlConnection = null;
        try {
            if (TextUtils.isEmpty(strUrl)) {
                MocaaLog.logError(TAG, "Image Url is null");
                throw new EmptyUrlException();
            }

            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream input = urlConnection.getInputStream();
            iconBitmap = BitmapFactory.decodeStream(input);
        }
        catch (EmptyUrlException ignored) {
        }
        catch (Exception e) {
            MocaaLog.logError(TAG, e.getLocalizedMessage());
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return iconBitmap;
    }

    private Uri getSoundUri(Context context, String sound) throws Exception {
        Uri uri = null;
        if (TextUtils.isEmpty(sound)) {
            uri = Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        }
        else {
            if (sound.indexOf(".") != -1) {
                sound = sound.substring(0, sound.indexOf("."));
            }

            String soundUri = "android.resource://"
                + context.getPackageName()
                + "/"
                + "raw"
                + "/"
                + sound;

            uri = Uri.parse(soundUri);
        }
        return uri;
    }

}
