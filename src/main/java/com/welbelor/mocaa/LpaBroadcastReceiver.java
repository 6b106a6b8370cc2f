/*
 * Handles both scheduled local-push alarms and device boot. On BOOT_COMPLETED it reads the IDs in
 * the "local_push_ids" set of the "WZLocalPush" preferences. For each stored JSON record whose
 * trigger time is still ahead, it re-arms an alarm that targets this same receiver. When such an
 * alarm, or any other non-boot broadcast, arrives, its extras are copied as strings into a
 * "push_info" Bundle. That bundle is enqueued to FcmJobIntentService with job ID 1, the same path
 * FCM data messages take.
 */
package com.welbelor.mocaa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import java.util.Set;

import org.json.JSONObject;

public class LpaBroadcastReceiver extends BroadcastReceiver {
    private static String TAG = MocaaLog.MocaaModule.MocaaPush.toString();

    /**
     * Each record is JSON with "req_code", "trigger_time" in epoch milliseconds, "title",
     * "content" and "sound_name". Records already due are skipped, and an exception on any record
     * ends the loop for the records after it.
     */
    private void resetLocalPushAlarm(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("WZLocalPush", context.MODE_PRIVATE);
        Set<String> localPushIDs = preferences.getStringSet("local_push_ids", null);

        if (localPushIDs == null)
            return;

        try
        {
            for (String pushID : localPushIDs) {
                String pushInfo = preferences.getString(pushID, "");
                if (pushInfo.isEmpty() == false) {
                    JSONObject jsonObject = new JSONObject(pushInfo);
                    // optInt yields 0 when absent. Records with equal request codes resolve to one
                    // PendingIntent, since extras don't affect its identity, so
                    // FLAG_UPDATE_CURRENT and the alarm set replace the earlier one.
                    int reqCode = jsonObject.optInt("req_code");
                    // A missing time yields 0, which is always in the past, so that record is
                    // skipped.
                    long triggerTime = jsonObject.optLong("trigger_time");
                    if (System.currentTimeMillis() < triggerTime)
                    {
                        Intent localPushIntent = new Intent(context, LpaBroadcastReceiver.class);
                        localPushIntent.putExtra("push_id", pushID);
                        localPushIntent.putExtra("title", jsonObject.optString("title"));
                        // The stored "content" is passed on under the "message" extra key.
                        localPushIntent.putExtra("message", jsonObject.optString("content"));
                        localPushIntent.putExtra("sound", jsonObject.optString("sound_name"));

                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reqCode, localPushIntent, PendingIntentFlags.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
                        // On Android 13 and later without exact-alarm permission, it falls back to
                        // an inexact alarm that still fires in idle mode. Otherwise it uses the
                        // most exact call the API level offers.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                                && !alarmManager.canScheduleExactAlarms())
                        {
                            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                        }
                        else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                        else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                        else
                            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                    }
                }
            }
        }
        catch (Exception e)
        {
            MocaaLog.logError(TAG, "raise exception in LpaBroadcastReceiver.resetLocalPushAlarm() : " + e.getLocalizedMessage());
        }
    }

    @Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction();

		try {
		    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            {
                resetLocalPushAlarm(context);
            }
            else
            {
                Bundle pushInfo = new Bundle();
                Bundle bundle = intent.getExtras();
                // getString returns null for extras that aren't strings, so those keys arrive as
                // null. Missing extras throw and are logged below.
                for(String key : bundle.keySet()) {
                    pushInfo.putString(key, bundle.getString(key));
                }

                final Intent workIntent = new Intent();
                workIntent.putExtra("push_info", pushInfo);
                // Uses the same job ID 1 as FcmService, as JobIntentService requires for one
                // service class.
                JobIntentService.enqueueWork(context, FcmJobIntentService.class, 1, workIntent);
            }

		} catch (Exception e) {
			MocaaLog.logError(TAG, e);
			return;
		}

	}

}
