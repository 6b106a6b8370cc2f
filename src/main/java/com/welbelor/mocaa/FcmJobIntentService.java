/*
 * Turns a push payload, delivered as a "push_info" Bundle in the work intent, into a posted
 * notification on the JobIntentService worker thread. onHandleWork asks PushNotificationHelper to
 * parse the bundle into a key/value map, then builds two notifications from that one map: a
 * content notification and a group summary, both grouped under the package name, and hands both to
 * the helper to post. getChannelName picks the channel ID for both builders, so the channel that
 * createNotification registers on Android O and later is the one both point at. Any exception
 * along the way is logged, and the work item ends without posting.
 */
package com.welbelor.mocaa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import java.util.Map;

public class FcmJobIntentService extends JobIntentService {

    private static final String TAG = MocaaLog.MocaaModule.MocaaPush.toString();

    /**
     * Sets only the channel, small icon and group fields. The map must hold an Integer under
     * "small_icon_id": a missing value makes the unboxing cast throw NullPointerException, and
     * another type throws ClassCastException.
     */
    private Notification createGroupNotification(Map<String, Object> notificationInfo) {

        // Create Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getChannelName(notificationInfo))
                .setSmallIcon((int)notificationInfo.get("small_icon_id"))
                .setGroup(getPackageName())
                .setGroupSummary(true);

        return builder.build();
    }

    /**
     * Registers the channel if needed, then builds the visible notification. "grade" and
     * "small_icon_id" are unboxed, so a missing value throws to onHandleWork.
     */
    private Notification createNotification(Map<String, Object> notificationInfo) throws Exception{

        String channelID = getChannelName(notificationInfo);

        NotificationManager notifManger =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // "grade" is used twice: as the channel importance on O and later, and, shifted down by
        // three, as the priority before O.
        int importance = (int)notificationInfo.get("grade");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel is created only when its ID is new, so an existing channel keeps its first
            // importance, light and vibration settings even if later payloads carry another
            // "grade".
            if(notifManger.getNotificationChannel(channelID) == null) {
                // The channel ID also serves as the name users see in system settings.
                NotificationChannel channel = new NotificationChannel(channelID, channelID, importance);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                // The pattern alternates wait and vibrate times in milliseconds: wait 500, vibrate
                // 100, wait 500, vibrate 100.
                channel.setVibrationPattern( new long[]{500, 100, 500, 100});
                notifManger.createNotificationChannel(channel);
            }
        }

        // Create Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID)
                .setContentTitle((String)notificationInfo.get("title"))
                .setContentText((String)notificationInfo.get("message"))
                .setSmallIcon((int)notificationInfo.get("small_icon_id"))
                .setSound((Uri)notificationInfo.get("sound"))
                .setContentIntent((PendingIntent)notificationInfo.get("intent"))
                .setWhen(System.currentTimeMillis())
                .setStyle(new NotificationCompat.BigTextStyle().bigText((String) notificationInfo.get("message")))
                .setTicker((String) notificationInfo.get("title"))
                .setAutoCancel(true)
                .setGroup(getPackageName());

        if (notificationInfo.get("icon") != null) {
            builder.setLargeIcon((Bitmap) notificationInfo.get("icon"));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Maps channel importance onto the older priority scale. For example
            // IMPORTANCE_DEFAULT 3 becomes 0 (PRIORITY_DEFAULT), IMPORTANCE_HIGH 4 becomes 1
            // (PRIORITY_HIGH), and IMPORTANCE_MIN 1 becomes -2 (PRIORITY_MIN).
            builder.setPriority(importance - 3);
        }

        Notification notification;
        // With an "image" bitmap, BigPictureStyle replaces the BigTextStyle set above. The
        // expanded view then shows the picture, with the title on top and the message as summary.
        if (notificationInfo.get("image") != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder)
                    .bigPicture((Bitmap) notificationInfo.get("image"))
                    .setBigContentTitle((String) notificationInfo.get("title"))
                    .setSummaryText((String) notificationInfo.get("message"));
            notification = bigPictureStyle.build();
        }
        else {
            notification = builder.build();
        }

        return notification;
    }

    @Override
    protected void onHandleWork(Intent intent) {

        final Bundle pushInfo = intent.getBundleExtra("push_info");
        final PushNotificationHelper helper = PushNotificationHelper.getInstance();
        // Runs on the job's own worker thread, so the job ends only once the notification is posted.
        try {
            MocaaLog.logDebug(TAG, "FcmJobIntentService.onStartJob");

            // Parse Params
            Map<String, Object> infoDic = helper.parseParams(this, pushInfo);

            // createNotification is the only step that registers the channel. The summary reuses
            // the same ID without creating one, so it has to follow.
            Notification notification = createNotification(infoDic);
            Notification notificationGroup = createGroupNotification(infoDic);

            helper.sendNotification(this, notification, notificationGroup);
        } catch(Exception e) {
            // Parse and build failures are only logged, so the job completes and this payload is
            // dropped.
            MocaaLog.logError(TAG, e);
        }

    }

    /**
     * Tries these sources in order and returns the first non-empty one: the map's "channel" entry
     * (via toString), the application label, the main activity's label, then "default". Example:
     * with no "channel" key and an app label "Foo", the result is "Foo". A NameNotFoundException
     * from the activity lookup is swallowed, so the name falls through to "default".
     */
    private String getChannelName(Map<String, Object> notificationInfo) {
        String channelName = "";

        try {
            if(notificationInfo.containsKey("channel"))
                channelName = notificationInfo.get("channel").toString();
            if(TextUtils.isEmpty(channelName) == false)
                return channelName;

            channelName = getApplicationInfo().loadLabel(getPackageManager()).toString();
            if(TextUtils.isEmpty(channelName) == false)
                return channelName;
            Class<?> mainActivityClazz = PushNotificationHelper.getInstance().getMainActivityClass(this);
            ComponentName comp = new ComponentName(this, mainActivityClazz);
            channelName = getPackageManager().getActivityInfo(comp, PackageManager.GET_META_DATA).loadLabel(getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (TextUtils.isEmpty(channelName)) {
            channelName = "default";
        }

        return channelName;
    }
}
