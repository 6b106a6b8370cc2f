/*
 * Receives FCM messages and tokens. Data payloads go either to the external Sdk or to local
 * notification display. onMessageReceived passes a non-empty data map to schedule. schedule may
 * first hold a wake lock for a duration stored in the "WZPush" preferences by
 * setPushWakeUpDurationTime, then copies the map into a "push_info" Bundle. When Sdk.onReceivePush
 * reports failure, or when probing or calling it throws, the bundle is enqueued to
 * FcmJobIntentService; on success only a log entry is written. TOKEN comes from onNewToken and
 * PASSIVE_TOKEN from aquireToken, and token() prefers TOKEN.
 */
package com.welbelor.mocaa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welbelor.ams.Sdk;
import com.welbelor.ams.interfaces.listener.OnReceivePushListener;
import com.welbelor.ams.interfaces.model.RequestOnReceivePush;
import com.welbelor.ams.interfaces.model.ResultReceivePush;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmService extends FirebaseMessagingService {
    private static final String TAG = MocaaLog.MocaaModule.MocaaPush.toString();

    /**
     * Static so that token() can read them without a service instance. Both start empty, and empty
     * means no token is known yet.
     */
    private static String TOKEN = "";
    private static String PASSIVE_TOKEN = "";

    private PowerManager.WakeLock mCpuWakeLock;
    /**
     * Created once and reused. Each acquireCpuWakeLock call that takes a lock schedules exactly
     * one release task on it.
     */
    private Timer mTimer;

    public FcmService() {
        MocaaLog.logDebug(TAG, "constructor call");
    }

    /**
     * Returns early when a lock is already held or the duration is zero or negative, so
     * overlapping messages never stack locks; the pending release task still ends the held one.
     * Example: a duration of 3000 keeps the lock about 3 seconds, until the TimerTask calls
     * releaseCpuLock.
     */
    private void acquireCpuWakeLock(int duration) {
        if (mCpuWakeLock != null || duration <= 0) {
            return;
        }

        MocaaLog.logDebug(TAG, "enter WakeLock: " + duration);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time. ON_AFTER_RELEASE keeps it lit
        // a little longer after release.
        mCpuWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
            | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MocaaSDK:push message");

        mCpuWakeLock.acquire();

        if (mTimer == null) {
            mTimer = new Timer();
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                MocaaLog.logDebug(TAG, "run WakeLock");
                // Runs on the Timer's background thread, not the main thread.
                releaseCpuLock();
            }
        };
        mTimer.schedule(task, duration);
    }

    /**
     * Fetches the instance ID asynchronously. The continuation stores the token in PASSIVE_TOKEN
     * and returns it. If the task failed, getResult throws, the error is logged, and the previous
     * PASSIVE_TOKEN, possibly empty, is returned.
     */
    public static Task<String> aquireToken() {
        return FirebaseInstanceId.getInstance().getInstanceId().continueWith(new Continuation<InstanceIdResult, String>() {

            @Override
            public String then(Task<InstanceIdResult> task) {

                try {
                    PASSIVE_TOKEN = task.getResult().getToken();
                    MocaaLog.logDebug(TAG, "acquire token: " + PASSIVE_TOKEN);
                } catch ( Exception e) {
                    MocaaLog.logException(TAG, e);
                }
                return PASSIVE_TOKEN;
            }
        });
    }


    /**
     * Nulling the field lets the next acquireCpuWakeLock create a fresh lock.
     */
    private void releaseCpuLock() {

        if (mCpuWakeLock == null) {
            return;
        }

        mCpuWakeLock.release();
        mCpuWakeLock = null;
        MocaaLog.logDebug(TAG, "release WakeLock");
    }

    private void schedule(Map<String, String> userData) {

        // A missing preference or a read failure leaves 0, which means no wake lock.
        int duration = 0;
        try {
            SharedPreferences preference = getSharedPreferences("WZPush", Context.MODE_PRIVATE);
            duration = preference.getInt("WakeUpDurationTime", 0);
        } catch (Exception ex) {}
        
        acquireCpuWakeLock(duration);

        Bundle pushInfo = new Bundle();
        for (Map.Entry<String, String> entry : userData.entrySet()) {
            pushInfo.putString(entry.getKey(), entry.getValue());
        }

        try {
            JSONObject jObject = new JSONObject(userData);
            MocaaLog.logDebug(TAG, "FcmService.schedule : " + jObject);
        } catch (Exception ex) {}

        // Final so that the listener callback can enqueue the same intent later.
        final Intent intent = new Intent();
        intent.putExtra("push_info", pushInfo);

        try {
            // Probes for the Sdk classes by name. A ClassNotFoundException lands in the catch
            // below, which falls back to local display.
            Class.forName("com.welbelor.ams.Sdk");
            Class.forName("com.welbelor.ams.interfaces.model.RequestOnReceivePush");
            Class.forName("com.welbelor.ams.interfaces.model.ResultReceivePush");
            Class.forName("com.welbelor.ams.interfaces.listener.OnReceivePushListener");

            Sdk.onReceivePush(new RequestOnReceivePush()
                    .setPushData(new JSONObject(userData)), new OnReceivePushListener() {
                @Override
                public void onResult(ResultReceivePush resultReceivePush) {
                    // On success the Sdk handles the push, and only the request ID and token are
                    // logged. No notification is posted here.
                    if (resultReceivePush.isSuccess()) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("req_id", resultReceivePush.getReqId());
                            jsonObject.put("token", resultReceivePush.getToken());
                        } catch (JSONException ex) {
                        }

                        MocaaSDK.getSdk().writePlatformInfoLog("LOG", "REQID", jsonObject.toString());
                    }
                    else {
                        // Job ID 1 matches the other enqueue sites; JobIntentService requires a
                        // single ID per service class.
                        JobIntentService.enqueueWork(getApplicationContext(), FcmJobIntentService.class, 1, intent);
                    }
                }
            });
        }
        catch (Exception ex) {
            MocaaLog.logWarn(TAG, ex.getMessage());
            JobIntentService.enqueueWork(getApplicationContext(), FcmJobIntentService.class, 1, intent);
        }
    }

    /**
     * A null context is ignored. commit writes synchronously, so the next message's schedule reads
     * the new value.
     */
    static void setPushWakeUpDurationTime(Context context, int milliseconds) {
        if (context != null) {
            try {
                SharedPreferences preferences = context.getSharedPreferences("WZPush", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("WakeUpDurationTime", milliseconds);
                editor.commit();
            } catch(Exception ex) {}
        }
    }

    /**
     * Falls back to PASSIVE_TOKEN once and copies it. Example: with TOKEN "" and PASSIVE_TOKEN
     * "abc", it returns "abc", and TOKEN keeps that value until onNewToken overwrites it.
     */
    public static String token() {
        if (TOKEN.isEmpty() && !PASSIVE_TOKEN.isEmpty()) {
            TOKEN = PASSIVE_TOKEN;
        }
        return TOKEN;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        MocaaLog.logDebug(TAG, "received message: from " + remoteMessage.getFrom() );

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        // Only data payloads are scheduled. A notification payload is just logged.
        if (data.size() > 0) {
            MocaaLog.logDebug(TAG, "receive data: " + data.toString() );
            schedule(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            MocaaLog.logDebug(TAG, "receive notification: " + notification.getBody() );
        }
    }


    @Override
    public void onNewToken(String s) {
        TOKEN = s;
        MocaaLog.logDebug(TAG, "generated fcm token: " + TOKEN);
    }

}
