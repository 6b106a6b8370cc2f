/*
 * Schedules, tracks, cancels and saves local notification alarms through AlarmManager, and reports
 * a device token for push registration. Each scheduled push lives in localPushes as JSON text
 * keyed by push id, holding the request code of its PendingIntent and its trigger time in epoch
 * milliseconds; the lookup and cancel paths rebuild the same receiver intent with that code to
 * find the alarm. The constructor reads manifest meta-data and declared components into the two
 * usage flags, loads the allow settings, and restores entries saved by release or localPushList.
 * The allow settings gate new schedules and existing ones, and night hours are refused unless
 * night push is allowed. Most work runs in AsyncTasks whose results reach the caller's listener
 * from onPostExecute.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MocaaPushManager {
    private static final String TAG = MocaaLog.MocaaModule.MocaaPush.toString();
    /**
     * Preferences file holding saved local pushes; restoreLocalPushes clears it right after
     * reading it.
     */
    public static final String SAVED_LOCAL_PUSH = "WZLocalPush";
    /**
     * Key of the saved id set; each id in that set is also a key in the same file, holding that
     * push's JSON.
     */
    public static final String local_push_ids = "local_push_ids";
    private final String fcmServiceClassName = "com.welbelor.mocaa.FcmService";
    private final String fcmJobIntentServiceClassName = "com.welbelor.mocaa.FcmJobIntentService";
    private final String lpaReceiverClassName = "com.welbelor.mocaa.LpaBroadcastReceiver";
    /**
     * Both permission names are read as boolean manifest meta-data keys in the constructor.
     */
    private final String remotePushPermission = "com.welbelor.mocaa.USE_REMOTE_PUSH";
    private final String localPushPermission = "com.welbelor.mocaa.USE_LOCAL_PUSH";
    /**
     * Request code for the next alarm, shared by every instance; incremented on each schedule and
     * raised past each restored code, so new alarms do not take the code of one still pending.
     * Example: restored codes 8450 and 8452 leave it at 8453.
     */
    private static int requestCodeCounter = 8450;

    private Activity activity;
    private boolean remotePushUsed = false;
    private boolean localPushUsed = false;
    /**
     * A concurrent map because background tasks read and remove entries while calls on other
     * threads may change it at the same time.
     */
    ConcurrentHashMap<String,String> localPushes;
    /**
     * In-memory copy of the four allow flags; loadAllowedSettings and setAllowed keep it equal to
     * the "WZPushAllowed" preferences, and the schedule and cancel paths read only this copy.
     */
    private PushAllowedSettings allowedSettings = new PushAllowedSettings();

    /**
     * Any exception in these checks is logged and skips the remaining steps, so flags not yet set
     * stay false and the settings and saved pushes may not be loaded.
     */
    MocaaPushManager(Activity activity)
    {
        this.activity = activity;
        localPushes = new ConcurrentHashMap<>();

        try {
            // RemotePush 권한 체크 및 Manifest ServiceCheck
            boolean useRemotePush = MocaaUtils.getPackageMetaData(activity, remotePushPermission, Boolean.class);
            boolean hasFcmService = MocaaUtils.checkExistPackageService(activity, fcmServiceClassName);
            if (useRemotePush && !hasFcmService)
            {
                MocaaLog.logError(TAG, "Manifest FCM_Service is missing when using Mocaa RemotePush.");
            }
            // Remote push counts as used only when the meta-data asks for it and the FCM service
            // is declared.
            remotePushUsed = (useRemotePush && hasFcmService);

            // LocalPush 권한 체크
            boolean useLocalPush = MocaaUtils.getPackageMetaData(activity, localPushPermission, Boolean.class);
            boolean hasLpaReceiver = MocaaUtils.checkExistPackageReceiver(activity, lpaReceiverClassName);
            if(useLocalPush && !hasLpaReceiver)
            {
                MocaaLog.logError(TAG, "Manifest LPA_Receiver is missing when using Mocaa LocalPush.");
            }
            localPushUsed = (useLocalPush && hasLpaReceiver);

            // The job-intent service is checked for either kind of push, but its absence is only
            // logged and changes neither flag.
            if( (useRemotePush || useLocalPush)
                && !MocaaUtils.checkExistPackageService(activity, fcmJobIntentServiceClassName)){
                MocaaLog.logError(TAG, "Manifest FCM_JOBINTENT_Service is missing when using Mocaa Notification.");
            }

            // Settings load before the restore, and both rely on the activity field set above.
            loadAllowedSettings();
            restoreLocalPushes(activity);
        } catch (Exception e1) {
            MocaaLog.logError(TAG, e1.getLocalizedMessage());
        }
    }

    /**
     * Any key missing from the preferences reads as false, so on a first run every kind of push is
     * disallowed until setAllowed is called with true values.
     */
    private void loadAllowedSettings()
    {
        //설정값 불러오기
        SharedPreferences pref = activity.getSharedPreferences("WZPushAllowed", Context.MODE_PRIVATE);
        if (pref == null) {
            MocaaLog.logDebug(TAG, "MocaaPush Saved GetAllowed : null");
            // This branch writes all four flags as false, matching the defaults the other branch
            // reads.
            setAllowed();
        }
        else
        {
            allowedSettings.pushAllowed = pref.getBoolean("push", false);
            allowedSettings.gamePushAllowed = pref.getBoolean("game_push", false);
            allowedSettings.nightPushAllowed = pref.getBoolean("night_push", false);
            allowedSettings.customPushAllowed = pref.getBoolean("custom_push", false);

            MocaaLog.logDebug(TAG, "MocaaPush Saved GetAllowed : " + new Gson().toJson(allowedSettings));
        }
    }

    /**
     * Cancels each still-future push whose time is no longer permitted, either because push is off
     * or because it falls in the night window while night push is off, so calling it after
     * setAllowed brings scheduled alarms in line with the new flags. The task has no
     * onPostExecute, so the caller gets no result, and each cancel's own result is dropped.
     */
    public void cancelLocalPushByAllowed(final Activity activity)
    {
        new AsyncTask<Void,Void,Boolean>(){
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Iterating the live key set while cancels remove entries does not throw,
                    // since ConcurrentHashMap iterators are weakly consistent.
                    for(String key : localPushes.keySet()){
                        JSONObject p = new JSONObject(localPushes.get(key));
                        long triggerTime = p.optLong("trigger_time");

                        // Entries whose time has passed are left in the map here; localPushIDList,
                        // saveLocalPushes and the restore task prune them.
                        if(triggerTime > System.currentTimeMillis()) {
                            if( !allowedSettings.pushAllowed || !isNotificationTimeAllowed(triggerTime)){
                                MocaaLog.logDebug(TAG, "cancelLocalPushByAllowed id : " + key);
                                cancelLocalPushNotification(activity, key, new MocaaListener.ApiListener() {
                                    @Override
                                    public void onResult(MocaaApiResult result) {
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    return false;
                }

                return true;
            }
        }.execute();
    }

    /**
     * An unknown or null id reports 100505 right away on the caller's thread, without starting a task.
     */
    public void cancelLocalPushNotification(final Activity context, final String pushId, final MocaaListener.ApiListener callback)
    {
        // For a known id the cancel runs in a background task and the callback fires on the main
        // thread from onPostExecute.
        if(pushId != null && localPushes.containsKey(pushId)) {
            new AsyncTask<Void, Void, MocaaApiResult>() {
                protected MocaaApiResult doInBackground(Void... voids) {
                    try {
                        String pushInfoString = localPushes.get(pushId);
                        JSONObject pushInfo = new JSONObject(pushInfoString);
                        int reqNum = pushInfo.optInt("req_code");

                        // The entry leaves the map before the alarm lookup, so the id is gone even
                        // when no alarm is found and SDK_PUSH_NOT_EXIST is returned.
                        localPushes.remove(pushId);

                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // No extras are needed: PendingIntent matching compares the request code
                        // and the intent's component, action, data and categories but not its
                        // extras, so this finds the alarm made in setLocalPushNotification.
                        Intent intent = new Intent(context.getApplicationContext(), LpaBroadcastReceiver.class);

                        // FLAG_NO_CREATE returns null rather than creating a PendingIntent when
                        // none matches.
                        PendingIntent pe = PendingIntent.getBroadcast(context.getApplicationContext(), reqNum, intent, PendingIntentFlags.getPendingIntentFlag(PendingIntent.FLAG_NO_CREATE));
                        if( pe == null ){
                            return MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NOT_EXIST);
                        }

                        // AlarmManager.cancel removes the scheduled alarm, and
                        // PendingIntent.cancel drops the token itself so later NO_CREATE lookups
                        // return null.
                        am.cancel(pe);
                        pe.cancel();
                    } catch (Exception e) {
                        return MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_CANCEL_FAILED);
                    }
                    return MocaaApiResult.resultFromErrorCode(1);
                }

                protected void onPostExecute(MocaaApiResult result) {

                    callback.onResult(result);
                }
            }.execute();
        } else {
            callback.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NOT_EXIST));
        }
    }

    /**
     * Reads the token kept in the SDK config, while registDevice reports FcmService.token() or the
     * cached device UUID instead.
     */
    public String getRegistrationId() { return MocaaSDK.getSdk().getConfig().getDeviceToken(); }

    /**
     * Prunes and reports: entries whose trigger time has passed, or whose alarm no longer exists,
     * are removed, and the remaining ids go out as a "push_ids" array. Example: a (future,
     * pending), b (past) and c (future, PendingIntent gone) yield ["a"] and leave only a in the
     * map. The pruned map is not saved here.
     */
    public void localPushIDList(final Activity context, final MocaaListener.ApiListener callback)
    {
        new AsyncTask<Void,Void,MocaaApiResult>(){
            protected MocaaApiResult doInBackground(Void... voids) {

                JSONObject response = new JSONObject();
                JSONArray array = new JSONArray();
                // Keys are copied first so removals inside the loop work on a fixed list.
                String[] key_set = localPushes.keySet().toArray(new String[localPushes.keySet().size()]);
                try {
                    for(String key : key_set){
                        String pushInfoString = localPushes.get(key);
                        JSONObject pushInfo = new JSONObject(pushInfoString);
                        int reqNum = pushInfo.optInt("req_code");
                        long triggerTime = pushInfo.optLong("trigger_time");

                        if (triggerTime <= System.currentTimeMillis()){
                            localPushes.remove(key);
                        } else {
                            if(isLocalPushScheduled(context, reqNum))
                            {
                                array.put(key);
                            } else {
                                localPushes.remove(key);
                            }
                        }
                    }
                    response.put("push_ids", array);
                } catch (Exception e) {
                    // One unparsable entry aborts the whole listing with an error result and
                    // leaves later entries unchecked.
                    return MocaaApiResult.resultFromError(-1, e);
                }
                MocaaApiResult result = MocaaApiResult.resultFromErrorCode(1);
                result.setResponse(response);
                return result;
            }

            protected void onPostExecute(MocaaApiResult result) {
                callback.onResult(result);
            }
        }.execute();
    }

    /**
     * Returns the full JSON of every future entry under "push_list" without checking that its
     * alarm still exists, then saves the map; saveLocalPushes also drops entries whose time has
     * passed.
     */
    public void localPushList(final Activity context, final MocaaListener.ApiListener callback)
    {
        new AsyncTask<Void,Void,MocaaApiResult>(){
            protected MocaaApiResult doInBackground(Void... voids) {

                JSONObject response = new JSONObject();
                JSONArray array = new JSONArray();

                try {
                    for(String key : localPushes.keySet()){
                        JSONObject pushInfo = new JSONObject(localPushes.get(key));
                        if(pushInfo.optLong("trigger_time") > System.currentTimeMillis()){
                            array.put(pushInfo);
                        }
                    }
                    response.put("push_list", array);
                    saveLocalPushes(context);
                } catch (Exception e) {
                    return MocaaApiResult.resultFromError(-1, e);
                }
                MocaaApiResult result = MocaaApiResult.resultFromErrorCode(1);
                result.setResponse(response);
                return result;
            }

            protected void onPostExecute(MocaaApiResult result) {
                callback.onResult(result);
            }
        }.execute();
    }

    /**
     * Runs synchronously and calls back on the caller's thread. With remote push in use the token
     * comes from FcmService, otherwise from the cached device UUID; an empty string reports
     * SDK_PUSH_REGISTRATION_FAILED with a null token.
     */
    public void registDevice(Activity context, final MocaaListener.PushRegistListener callback)
    {
        MocaaSDK.getSdk().getConfig().getSenderId();
        String deviceToken;
        if( remotePushUsed ) {
            deviceToken = FcmService.token();
        } else {
            deviceToken = MocaaDevice.getCachedUUID();
        }

        if (!deviceToken.isEmpty()) {
            callback.onResult(MocaaResult.Success, deviceToken);
        } else {
            callback.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_PUSH_REGISTRATION_FAILED), null);
        }
    }

    public void release(Activity context)
    {
        // Without this or a localPushList call, entries held only in memory are not there for the
        // next constructor to restore.
        saveLocalPushes(context);
    }

    /**
     * Touches only the map: any alarm stays scheduled, and the change stays in memory until the
     * next save.
     */
    public void removeLocalPushId(String id)
    {
        if(localPushes.containsKey(id)) {
            localPushes.remove(id);
        }
    }
    /**
     * Turns off every kind of push and stores that; alarms already scheduled remain until
     * cancelLocalPushByAllowed runs.
     */
    public void setAllowed()
    {
        setAllowed(false, false, false, false);
    }

    /**
     * Schedules one notification delaySeconds from now under pushId. A still-future, still-pending
     * entry for the same id is kept and reported as SDK_PUSH_PENDING when its time is still
     * allowed; otherwise it is cancelled and the matching not-allowed error is returned. An entry
     * that has passed or whose alarm is gone is dropped, and scheduling goes ahead.
     */
    public void setLocalPushNotification(final Activity context, final String pushId, final String title, final String message, final int delaySeconds, final String soundName, final MocaaListener.ApiListener callback)
    {
        new AsyncTask<Void,Void,MocaaApiResult>(){
            protected MocaaApiResult doInBackground(Void... voids) {

                try {
                    // 동일 pushID 로 이미 예약된 Notification 이 있는 지 체크
                    if(localPushes.containsKey(pushId)) {
                        JSONObject pushInfo = new JSONObject(localPushes.get(pushId));
                        int reqNum = pushInfo.optInt("req_code");
                        long triggerTime = pushInfo.optLong("trigger_time");

                        if (triggerTime >= System.currentTimeMillis()) {

                            if (isLocalPushScheduled(context, reqNum))
                            {
                                if (allowedSettings.pushAllowed && isNotificationTimeAllowed(triggerTime)) {
                                    return  MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_PENDING);
                                } else {
                                    // 만약 기존 pushId 에 대한 Notification 이 예약되어 있으나, 설정값(Alarm / NightAlarm) 에 따라 전송이 허용되지 않는다면 기존 예약 Notification 을 취소
                                    cancelLocalPushNotification(context, pushId, new MocaaListener.ApiListener() {
                                        @Override
                                        public void onResult(MocaaApiResult result) {
                                        }
                                    });

                                    if (!allowedSettings.pushAllowed) {
                                        return MocaaApiResult.resultFromError(MocaaError.SDK_PUSH_NOT_ALLOWED, "Push Not Allowed!");
                                    } else {
                                        return MocaaApiResult.resultFromError(MocaaError.SDK_PUSH_NOT_NIGHT_ALLOWED, "Night-Push Not Allowed!");
                                    }
                                }
                            }
                        }

                        // Reached when the old entry has passed or its alarm is gone; dropping it
                        // lets a fresh alarm take the same id.
                        localPushes.remove(pushId);
                    }

                    // Check Notification Allowed Settings
                    if (!allowedSettings.pushAllowed)
                        return MocaaApiResult.resultFromError(MocaaError.SDK_PUSH_NOT_ALLOWED, "Push Not Allowed!");

                    // Example: delaySeconds 90 at time T gives T + 90000 ms; zero or a negative
                    // delay fires at once. The 1000L keeps the product in long arithmetic, so a
                    // large delay does not overflow int.
                    long triggerTime = System.currentTimeMillis();
                    if (delaySeconds > 0)
                        triggerTime += delaySeconds * 1000L;

                    if(!isNotificationTimeAllowed(triggerTime))
                        return MocaaApiResult.resultFromError(MocaaError.SDK_PUSH_NOT_NIGHT_ALLOWED, "Night-Push Not Allowed!");

                    Intent intent = new Intent(context.getApplicationContext(), LpaBroadcastReceiver.class);
                    intent.putExtra("push_id", pushId);
                    intent.putExtra("title", title);
                    intent.putExtra("message", message);
                    intent.putExtra("sound", soundName);

                    // Each new schedule takes the next code, which is stored as req_code and is
                    // the only key later lookups use to find this alarm.
                    int reqNum = requestCodeCounter++;
                    // FLAG_CANCEL_CURRENT replaces any PendingIntent already holding this code and
                    // intent, so the extras set above are the ones delivered.
                    PendingIntent pe = PendingIntent.getBroadcast(context.getApplicationContext(), reqNum, intent, PendingIntentFlags.getPendingIntentFlag(PendingIntent.FLAG_CANCEL_CURRENT));

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    // When exact alarms are not permitted (Android 12 and later), the inexact
                    // allow-while-idle call is used, so delivery may come later than triggerTime.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pe);
                    }
                    else {
                        // setExactAndAllowWhileIdle (API 23+) also fires during Doze; older levels
                        // fall back to setExact (API 19+) or plain set.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pe);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pe);
                        } else {
                            am.set(AlarmManager.RTC_WAKEUP, triggerTime, pe);
                        }
                    }

                    JSONObject obj = new JSONObject();
                    obj.put("req_code", reqNum);
                    obj.put("trigger_time", triggerTime);
                    // 사용자 편의를 위한 초단위로 변환된 trigger_time 데이터 삽입
                    obj.put("trigger_time_sec", triggerTime/1000);
                    obj.put("push_id", pushId);
                    obj.put("title", title);
                    obj.put("content", message);
                    obj.put("sound_name", soundName);

                    // Stored only after the alarm call returns; an exception above leaves no entry
                    // for this id and reports SDK_PUSH_REGISTRATION_FAILED.
                    localPushes.put(pushId, obj.toString());
                } catch (Exception e1) {
                    return MocaaApiResult.resultFromError(MocaaError.SDK_PUSH_REGISTRATION_FAILED, e1);
                }

                return MocaaApiResult.resultFromErrorCode(1);
            }

            protected void onPostExecute(MocaaApiResult result) {
                callback.onResult(result);
            }
        }.execute();
    }

    public boolean usedLocalPush() { return  localPushUsed; }
    public boolean usedRemotePush() { return remotePushUsed; }

    /**
     * 로컬푸시 작업 결과를 local storage 에 저장
     */
    private void saveLocalPushes(Activity context)
    {
        // The file is cleared and rewritten whole: each future entry is stored under its push id,
        // then the id set under local_push_ids, which restoreLocalPushes reads to find them.
        // Entries whose time has passed are also removed from the map. A parse failure stops the
        // loop silently, yet the id set is still written from whatever the map then holds, and
        // commit writes synchronously.
        SharedPreferences pref = context.getSharedPreferences(SAVED_LOCAL_PUSH, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();

        String[] key_set = localPushes.keySet().toArray(new String[localPushes.keySet().size()]);

        try {
            for(String key : key_set){
                JSONObject pushInfo = new JSONObject(localPushes.get(key));
                if (pushInfo.optLong("trigger_time") < System.currentTimeMillis()){
                    localPushes.remove(key);
                } else {
                    edit.putString(key, localPushes.get(key));
                }
            }
        } catch (Exception e) {

        }

        edit.putStringSet(local_push_ids, localPushes.keySet());

        edit.commit();
    }

    public void setAllowed(boolean allowedPush, boolean allowedGamePush, boolean allowedNightPush, boolean allowedCustomPush)
    {
        // Writes through the constructor's activity; scheduled alarms are left as they are.
        SharedPreferences pref = activity.getSharedPreferences("WZPushAllowed", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();

        edit.putBoolean("push", allowedPush);
        edit.putBoolean("game_push", allowedGamePush);
        edit.putBoolean("night_push", allowedNightPush);
        edit.putBoolean("custom_push", allowedCustomPush);
        edit.commit();

        allowedSettings.pushAllowed = allowedPush;
        allowedSettings.gamePushAllowed = allowedGamePush;
        allowedSettings.nightPushAllowed = allowedNightPush;
        allowedSettings.customPushAllowed = allowedCustomPush;

        MocaaLog.logDebug(TAG, "MocaaPush SetAllowed : " + new Gson().toJson(allowedSettings));
    }

    private void restoreLocalPushes(Activity context)
    {
        // Reloads in two steps: on the calling thread each non-empty saved string is copied into
        // the map and the file is cleared, then a background task drops entries whose time has
        // passed or whose alarm is gone, and moves requestCodeCounter past each surviving
        // req_code. Once the file is cleared, the map is the only copy until the next save.
        SharedPreferences pref = context.getSharedPreferences(SAVED_LOCAL_PUSH, Context.MODE_PRIVATE);
        Set<String> ids = pref.getStringSet(local_push_ids, null);
        if(ids == null)
            return;

        for(String id : ids) {
            String value = pref.getString(id, "");
            // A missing value reads as the empty string and is skipped.
            if(!value.isEmpty())
                localPushes.put(id, value);
        }

        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        edit.commit();

        new AsyncTask<Void, Void, Void>(){
            protected Void doInBackground(Void... voids) {

                String[] key_set = localPushes.keySet().toArray(new String[localPushes.keySet().size()]);
                try {
                    for(String key : key_set){
                        JSONObject pushInfo = new JSONObject(localPushes.get(key));
                        int reqNum = pushInfo.optInt("req_code");

                        if (pushInfo.optLong("trigger_time") <= System.currentTimeMillis()){
                            localPushes.remove(key);
                        } else {
                            Intent intent = new Intent(context.getApplicationContext(), LpaBroadcastReceiver.class);
                            PendingIntent pe = PendingIntent.getBroadcast(context.getApplicationContext(), reqNum, intent, PendingIntentFlags.getPendingIntentFlag(PendingIntent.FLAG_NO_CREATE));

                            // A null lookup means the system holds no such alarm, as after a
                            // reboot clears alarms, so the entry is dropped.
                            if(pe == null){
                                localPushes.remove(key);
                            } else {
                                if (requestCodeCounter <= reqNum)
                                    requestCodeCounter = reqNum + 1;
                            }
                        }
                    }
                } catch (Exception e) {

                }
                return null;
            }
        }.execute();
    }

    /**
     * Asks the system whether a PendingIntent with this request code and the receiver intent
     * exists, without creating one.
     */
    private boolean isLocalPushScheduled(Activity context, int reqCode)
    {
        Intent intent = new Intent(context.getApplicationContext(), LpaBroadcastReceiver.class);

        PendingIntent pe = PendingIntent.getBroadcast(context.getApplicationContext(), reqCode, intent, PendingIntentFlags.getPendingIntentFlag(PendingIntent.FLAG_NO_CREATE));
        return pe != null;
    }

    /**
     * Always true when night push is allowed. Otherwise the hour of triggerTime in the device's
     * default time zone is read through the "HH" pattern, and hours 21 through 23 and 0 through 7
     * are refused. Example: 22:30 gives 22 and false; 07:59 gives 7 and false; 08:00 gives 8 and
     * true.
     */
    private boolean isNotificationTimeAllowed(long triggerTime)
    {
        if(allowedSettings.nightPushAllowed)
            return true;

        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        Date dat = new Date(triggerTime);
        int hour = Integer.parseInt(sdf.format(dat));
        if (( 21 <= hour && hour < 24 ) || ( hour >= 0 && hour < 8 )) {
            MocaaLog.logDebug(TAG, String.format("Set Notification Time(%dHour) error : Night-Push Not Allowed!", hour));
            return false;
        }

        return true;
    }

    /**
     * Of the four flags, only pushAllowed and nightPushAllowed affect scheduling here; the other
     * two are only stored and logged.
     */
    private static class PushAllowedSettings
    {
        boolean pushAllowed = false;
        boolean gamePushAllowed = false;
        boolean nightPushAllowed = false;
        boolean customPushAllowed = false;
    }
}
