/*
 * Routes runtime permission requests through PermissionsActivity and delivers the outcome to the
 * caller's listener. request answers code 1 at once when asking is unnecessary: camera already
 * granted or below Android M, or notifications below Tiramisu, already enabled, or no push in use.
 * Otherwise it stores the listener as pendingListener, decides three screen flags and starts the
 * activity with request code 101. onActivityResult for code 101 reports 1 on RESULT_OK and 102001
 * otherwise, then resets the listener. The flags come from skipOptions filled by updateOptions,
 * with client config as the fallback.
 */
package com.welbelor.mocaa;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.ui.PermissionsActivity;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionManager {

    private static final String LOG_TAG = "d1";

    private final MocaaPushManager pushManager;
    private final HashMap<String, String> skipOptions = new HashMap<>();

    /**
     * A no-op default lets onActivityResult call it without a null check. Only one request can be
     * pending, because a second request replaces this before the first result arrives.
     */
    private MocaaListener.ApiListener pendingListener = new MocaaListener.ApiListener() {
        @Override
        public void onResult(MocaaApiResult result) {
        }
    };

    public PermissionManager(MocaaPushManager pushManager) {
        this.pushManager = pushManager;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 101:
                MocaaApiResult result;
                if (resultCode == Activity.RESULT_OK) {
                    //권한 요청 ok
                    result = MocaaApiResult.resultFromErrorCode(1);
                } else {
                    //권한 요청 fail
                    result = MocaaApiResult.resultFromErrorCode(102001);
                }
                pendingListener.onResult(result);
                // Swapping in a no-op ensures a repeated result for code 101 cannot notify the
                // same caller twice.
                pendingListener = new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                    }
                };
                break;
        }
    }

    public void request(Activity activity, String requestKey, MocaaListener.ApiListener listener) {
        try {
            if (requestKey.equals("MOCAA_PERMISSION_CAMERA") && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                listener.onResult(MocaaApiResult.resultFromErrorCode(1));
                return;
            }

            if(requestKey.equals("MOCAA_PERMISSION_POST_NOTIFICATIONS") &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            (NotificationManagerCompat.from(activity).areNotificationsEnabled()) ||
                            (!pushManager.usedRemotePush() && !pushManager.usedLocalPush()))) {
                listener.onResult(MocaaApiResult.resultFromErrorCode(1));
                return;
            }

            pendingListener = listener;

            boolean isIntroOn, isAfterDenyOn, isOpenSettingsOn;
            // For example, "MOCAA_PERMISSION_CAMERA" becomes "mocaa_permission_camera_skip". This
            // matches only if updateOptions stored the code in that same lowercase form.
            String keyForSkipOptions = requestKey.toLowerCase() + "_skip";
            String skipJson = "";
            if (skipOptions.containsKey(keyForSkipOptions)) {
                skipJson = Objects.requireNonNull(skipOptions.get(keyForSkipOptions));
            }

            // These are substring checks on the stored text. For example, "intro,open_settings"
            // turns off the intro and open-settings screens and leaves after_deny on.
            isIntroOn = !skipJson.contains("intro");
            isAfterDenyOn = !skipJson.contains("after_deny");
            isOpenSettingsOn = !skipJson.contains("open_settings");

            // With no skip entry, or an empty one, the flags come from client config instead. For
            // example, "MOCAA_PERMISSION_CAMERA" reads "PERMISSION_CAMERA_INTRO" and the related
            // keys, and each defaults to true.
            if (TextUtils.isEmpty(skipJson)) {
                String requestKeyForConfig = requestKey.toUpperCase().replace("MOCAA_", "");
                JSONObject clientConfig = MocaaSDK.getClientConfig();

                isIntroOn = clientConfig.optBoolean(requestKeyForConfig + "_INTRO", true);
                isAfterDenyOn = clientConfig.optBoolean(requestKeyForConfig + "_AFTER_DENY", true);
                isOpenSettingsOn = clientConfig.optBoolean(requestKeyForConfig + "_OPEN_SETTINGS", true);
            }

            Intent intent = new Intent(activity, PermissionsActivity.class);
            intent.putExtra("requestKey", requestKey);
            intent.putExtra("showIntro", isIntroOn);
            intent.putExtra("showAfterDeny", isAfterDenyOn);
            intent.putExtra("showOpenSettings", isOpenSettingsOn);
            // Limits the intent to this app's own package.
            intent.setPackage(activity.getPackageName());
            activity.startActivityForResult(intent, 101);
        } catch (Exception e) {
            MocaaLog.logError(LOG_TAG, e);
            listener.onResult(MocaaApiResult.resultFromError(102001, e));
        }
    }

    public void updateOptions(JSONArray optionsJson) {
        try {
            for (int i = 0; i < optionsJson.length(); i++) {
                JSONObject option = optionsJson.optJSONObject(i);
                // The skip text is read from the "url" field. Both it and the code are lowercased
                // before storing, and a duplicate code overwrites the earlier entry.
                String key = option.optString("code").toLowerCase();
                String value = option.optString("url").toLowerCase();
                skipOptions.put(key, value);
            }
        } catch (Exception e) {
            // Nothing
        }
    }

}
