/*
 * Holds the SDK's runtime state and carries out its operations: config, the current, pending and
 * overlay auth providers, the store, push, PGS, permission and web-view managers, and the active
 * and saved URL sets. initialize creates the missing managers and starts a callback chain through
 * InitCallback, MaintenanceCallback, the notice load, and push and store setup. That chain ends by
 * reporting to the caller and setting the static initialized flag. Login flows put a new provider
 * in pendingAuth and send requests through RequestFactory, while activity lifecycle and result
 * events are forwarded to the providers and managers. Popups read URLs from urlSet and launch
 * HostActivity, ModalWebViewActivity or the in-app WebViewManager. release drops most of this
 * state until initialize runs again.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.welbelor.ams.Sdk;
import com.welbelor.ams.common.constant.ErrorCode;
import com.welbelor.ams.common.constant.ServerMode;
import com.welbelor.ams.common.constant.ServerRegion;
import com.welbelor.ams.interfaces.listener.OnExecuteCaptchaListener;
import com.welbelor.ams.interfaces.listener.OnInitListener;
import com.welbelor.ams.interfaces.listener.OnLoginListener;
import com.welbelor.ams.interfaces.model.RequestExecuteCaptcha;
import com.welbelor.ams.interfaces.model.RequestInit;
import com.welbelor.ams.interfaces.model.RequestOnLogin;
import com.welbelor.ams.interfaces.model.ResultCaptcha;
import com.welbelor.ams.interfaces.model.ResultInit;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBannerInfo;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.ui.HostActivity;
import com.welbelor.mocaa.ui.ModalWebViewActivity;
import com.welbelor.mocaa.ui.WebViewManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods that read config, storeHelper, permission or webViewManager without a null check need
 * initialize to have run, and release not to have run since.
 */
public class MocaaSDKImp {
    /**
     * Log tag also used by InitCallback and LoginResultWrapper.
     */
    static final String TAG = MocaaSDKImp.class.getName();
    private static final String PGS_TAG = MocaaLog.MocaaModule.MocaaPGS.toString();
    private static final String API_TAG = MocaaLog.MocaaModule.MocaaAPI.toString();
    /**
     * Created by the first initialize from the activity and extra Bundle, filled further from the
     * notice response by the parse methods, and set to null by release.
     */
    MocaaConfig config;
    /**
     * Static, so every instance shares it. StoreInitCallback sets it to whether the maintenance
     * result succeeded, and release leaves it unchanged.
     */
    static boolean initialized = false;
    /**
     * The activity given to initialize; used for deep-link UI-thread posts, platform logs and
     * calls that get no activity argument.
     */
    Activity activity = null;

    /**
     * Set true by onStart and false by onStop and release.
     */
    private boolean resumed = false;
    /**
     * Reset to "" and 0 by clearLoginState. gameAccountNo is also the default account for deep
     * links and the account sent with captcha requests.
     */
    private String accountKey = "";
    private int gameAccountNo = 0;
    private HashMap<String, String> extraParams = new HashMap<>();
    /**
     * currentAuth is the logged-in provider, and pendingAuth the one being logged in, added or
     * switched to, until promotePendingAuth moves it over. overlayAuth receives a single activity
     * result.
     */
    private AuthProvider currentAuth, pendingAuth, overlayAuth;

    private AccessTokenManager tokenManager;
    private PermissionManager permission;
    /**
     * Active URLs read by the popup methods. updateUrls and clearUrls replace this with a clone,
     * so later edits to a holder's strings do not change it.
     */
    private UrlSet urlSet = new UrlSet();
    /**
     * Raw url object and custom_url array behind getUrlByCode; customUrlArray is also handed to
     * PermissionManager.updateOptions.
     */
    private JSONObject urlJson;
    private JSONArray customUrlArray;
    /**
     * Saved base URLs from the notice response; clearUrls copies them back after a successful
     * logout or disconnect.
     */
    private UrlHolder urlHolder = new UrlHolder();
    /**
     * Result of the latest failed partner login in loginNextPartner. It is reported when a round
     * ends with no success and no earlier login.
     */
    private MocaaApiResult lastApiResult;
    StoreManager storeHelper;
    MocaaPushManager localPushManager;
    PGSManager pgsManager;

    /**
     * A deep link that arrives before a listener is set waits in pendingDeepLinkParams; release
     * clears both.
     */
    private MocaaListener.DeepLinkListener deepLinkListener = null;
    private Map<String, Object> pendingDeepLinkParams = null;

    private WebViewManager webViewManager = null;
    /**
     * Copied from is_auto_pgs in the notice response; false until then.
     */
    private boolean autoPgs = false;

    private String playerId = "";
    /**
     * Set once a partner login in loginNextPartner succeeds. While it is true, running out of
     * partners reports nothing more; the end of that round clears it for the next.
     */
    private boolean loginDone = false;

    MocaaSDKImp() {
    }

    /**
     * Unlike clearLoginState(false), this also sets the saved last login type and the last
     * original PGS login type to NULL.
     */
    void resetLogin() {
        clearLoginState(true);
    }

    /**
     * Chooses the SSO host prefix from the server mode. SERVER_ALPHA and SERVER_DEV each get their
     * own prefix, and any other mode, null included, gets none.
     */
    public String getWelbelorSSOUrl() {
        String serverMode = config.getServerMode();
        if ("SERVER_ALPHA".equals(serverMode)) {
            return String.format("https://%smember.vendor.example/login/MobileOauth", "alpha-");
        } else if ("SERVER_DEV".equals(serverMode)) {
            return String.format("https://%smember.vendor.example/login/MobileOauth", "dev-");
        } else {
            return String.format("https://%smember.vendor.example/login/MobileOauth", "");
        }
    }

    /**
     * Looks up a popup code in two places: first the key code + "_url" in the url object, then the
     * first custom_url entry whose code equals it. Returns "" when neither matches.
     */
    private String getUrlByCode(String code) {
        String url = "";
        try {
            String urlCode = code + "_url";
            url = urlJson.optString(urlCode, "");

            // The custom list is searched only when the direct key is missing or empty.
            if (TextUtils.isEmpty(url)) {
                for (int i = 0; i < customUrlArray.length(); i++) {
                    JSONObject customUrl = customUrlArray.optJSONObject(i);
                    String entryCode = customUrl.optString("code");
                    String entryUrl = customUrl.optString("url");
                    if (entryCode.equals(code)) {
                        url = entryUrl;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        // Any exception is thrown before url is assigned, so the result is then "".
        return url;
    }

    public String getSessionId() {
        return MocaaDevice.getSessionId();
    }

    /**
     * Returns the static flag, so it stays true after release until a later init chain sets it
     * again.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Every active handler sees every activity result, but of the logins only the one in
     * progress: pendingAuth, else currentAuth. overlayAuth gets exactly one and is then
     * cleared, so later results never reach it.
     */
    void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent) {
        if (pendingAuth != null) {
            pendingAuth.onActivityResult(activity, requestCode, responseCode, intent);
        } else if (currentAuth != null) {
            currentAuth.onActivityResult(activity, requestCode, responseCode, intent);
        }
        if (overlayAuth != null) {
            overlayAuth.onActivityResult(activity, requestCode, responseCode, intent);
            overlayAuth = null;
        }

        if (storeHelper != null) {
            storeHelper.onActivityResult(activity, requestCode, responseCode, intent);
        }

        if (pgsManager != null) {
            pgsManager.onActivityResult(activity, requestCode, responseCode, intent);
        }

        if (webViewManager != null) {
            webViewManager.onActivityResult(activity, requestCode, responseCode, intent);
        }

        if (permission != null) {
            permission.onActivityResult(activity, requestCode, responseCode, intent);
        }
    }

    /**
     * Both the current and the pending provider get onStart and onStop, while onResume and onPause
     * reach only the current one.
     */
    void onStart(Activity activity) {
        if (currentAuth != null) {
            currentAuth.onStart(activity);
        }
        if (pendingAuth != null) {
            pendingAuth.onStart(activity);
        }

        // Each start resets the badge count for this activity class to 0.
        MocaaUtils.updateBadge(activity, activity.getClass().getName(), 0);

        OrangeSdkProxy.onStart(activity);
        resumed = true;
    }

    void onStop(Activity activity) {
        if (currentAuth != null) {
            currentAuth.onStop(activity);
        }
        if (pendingAuth != null) {
            pendingAuth.onStop(activity);
        }
        resumed = false;
    }

    void onResume(Activity activity) {
        if (currentAuth != null) {
            currentAuth.onResume(activity);
        }

        if (webViewManager != null) {
            webViewManager.onResume(activity);
        }
    }

    void onPause(Activity activity) {
        if (currentAuth != null) {
            currentAuth.onPause(activity);
        }
    }

    /**
     * Releases the providers, store and push manager, then drops them along with config and the
     * deep-link state. pgsManager, permission, webViewManager, the URL sets and the static
     * initialized flag are kept, so a later initialize rebuilds only the fields set to null here.
     */
    void release(Activity activity) {
        if (currentAuth != null) {
            currentAuth.release();
        }

        if (pendingAuth != null) {
            pendingAuth.release();
        }

        if (overlayAuth != null) {
            // overlayAuth is only dropped; it gets no release call.
            overlayAuth = null;
        }

        if (storeHelper != null) {
            storeHelper.onDestroy(activity);
        }

        if (localPushManager != null) {
            localPushManager.release(activity);
        }
        currentAuth = null;
        pendingAuth = null;
        tokenManager = null;
        // From here on, methods that read config fail until initialize runs again.
        config = null;
        localPushManager = null;
        storeHelper = null;
        resumed = false;
        deepLinkListener = null;
        pendingDeepLinkParams = null;
    }

    /**
     * Uses the activity saved by initialize, so it must run after initialize.
     */
    void setPushWakeUpDuration(int durationTime) {
        FcmService.setPushWakeUpDurationTime(activity, durationTime);
    }

    public MocaaConfig getConfig() {
        return config;
    }

    public boolean isAutoPgs() {
        return this.autoPgs;
    }

    /**
     * Runs every section parser in a fixed order and returns the first JSONException instead of
     * throwing, so the caller decides how to report it. Sections parsed before the failure stay
     * written into the client config. Absent sections are skipped, but a present section missing a
     * required key stops the run.
     */
    private JSONException parseAuthConfig(JSONObject object) {
        try {
            parseGooglePlayGame(object);
            parsePushNotification(object);
            parseWelbelorGlobalAuth(object);
            parseNaverAuth(object);
            parseWelbelorKrAuth(object);
            parsePlayStore(object);
            parseOneStore(object);
            // parseLogSettings is the only parser that requires a top-level key, log_level, so a
            // notice without it fails here.
            parseLogSettings(object);
            parseLineAuth(object);
            parseTwitterAuth(object);
            parseWelbelorJpAuth(object);
            parseNintendoDev(object);
            parseNintendo(object);
            parseWelbelorEmailAuth(object);
        } catch (JSONException e) {
            return e;
        }
        return null;
    }

    /**
     * Default language of the URL set; "" until a notice response sets language_code.
     */
    public String getDefaultLanguageCode() {
        return urlSet != null ? urlSet.languageCode : "";
    }

    void registTag(Activity activity, String tagKey, MocaaListener.ApiListener listener) {
        ApiRequestFactory.makeRegistTagRequest(activity, tagKey, listener).request();
    }

    void deleteTag(Activity activity, String tagKey, MocaaListener.ApiListener listener) {
        ApiRequestFactory.makeDeleteTagRequest(activity, tagKey, listener).request();
    }

    /**
     * The four local push methods all go through the MocaaPushManager created by initialize.
     */
    void scheduleLocalPush(Activity activity, String pushKey, String title, String body, int delaySeconds,
            String soundName, MocaaListener.ApiListener listener) {
        getLocalPushManager().setLocalPushNotification(activity, pushKey, title, body, delaySeconds, soundName,
                listener);
    }

    void cancelLocalPush(Activity activity, String pushKey, MocaaListener.ApiListener listener) {
        getLocalPushManager().cancelLocalPushNotification(activity, pushKey, listener);
    }

    void listLocalPushIds(Activity activity, MocaaListener.ApiListener listener) {
        getLocalPushManager().localPushIDList(activity, listener);
    }

    void listLocalPush(Activity activity, MocaaListener.ApiListener listener) {
        getLocalPushManager().localPushList(activity, listener);
    }

    void setAutoPgs(boolean value) {
        this.autoPgs = value;
    }

    /**
     * Creates each missing component, starts OrangeSdkProxy, then starts device initialization.
     * The InitCallback passed there carries the rest of the chain up to the listener. Only
     * exceptions thrown directly here are reported from this method, with isOpen false and a null
     * message.
     */
    public void initialize(Activity activity, Bundle extraParams,
            MocaaListener.InitializeListener listener) {
        try {
            this.activity = activity;

            // Built only on the first call. Later calls keep the existing config and ignore
            // extraParams until release sets it to null.
            if (config == null) {
                config = new MocaaConfig(activity, extraParams);
            }

            if (tokenManager == null) {
                tokenManager = new AccessTokenManager(activity, this);
            }

            if (localPushManager == null) {
                localPushManager = new MocaaPushManager(activity);
            }

            if (storeHelper == null) {
                storeHelper = new StoreManager(this);
            }

            if (pgsManager == null) {
                pgsManager = new PGSManager();
            }

            // Takes the push manager, so it is created after it.
            if (permission == null) {
                permission = new PermissionManager(localPushManager);
            }

            if (webViewManager == null) {
                webViewManager = new WebViewManager();
            }

            OrangeSdkProxy.onStart(activity);
            MocaaDevice
                    .initialize(activity, new InitCallback(this, activity, listener));
        } catch (Exception exception) {
            MocaaLog.logException(TAG, exception);
            listener.onResult(
                    MocaaResult.resultFromException(exception),
                    false,
                    null
            );
        }
    }

    /**
     * Optional section, but when present client_id is required and getString throws without it.
     * Stored as the plain string GOOGLE_CLIENT_ID in the client config.
     */
    private void parseGooglePlayGame(JSONObject object) throws JSONException {
        JSONObject gpgsElement = object.optJSONObject("google_play_game_service");
        if (gpgsElement == null) {
            return;
        }

        String clientId = gpgsElement.getString("client_id");

        getConfig().getClientConfig().putString("GOOGLE_CLIENT_ID", clientId);
    }

    /**
     * Optional section whose gcm key is required; stored as PUSH_SENDER_ID.
     */
    private void parsePushNotification(JSONObject object) throws JSONException {
        JSONObject pushElement = object.optJSONObject("push_notification");
        if (pushElement == null) {
            return;
        }

        String senderId = pushElement.getString("gcm");

        getConfig().getClientConfig().putString("PUSH_SENDER_ID", senderId);
    }

    /**
     * The provider parsers store a Bundle under the provider type's name; here both client_id and
     * client_secret are required.
     */
    private void parseTwitterAuth(JSONObject object) throws JSONException {
        JSONObject twitterElement = object.optJSONObject("twitter_auth");
        if (twitterElement == null) {
            return;
        }

        String clientId = twitterElement.getString("client_id");
        String clientSecret = twitterElement.getString("client_secret");

        Bundle bundle = new Bundle();
        bundle.putString("CONSUMER_KEY", clientId);
        bundle.putString("CONSUMER_SECRET", clientSecret);

        getConfig().getClientConfig().putBundle(LoginProviderType.TWITTER.toString(), bundle);
    }

    /**
     * All three keys are required; the bundle is stored under the WELBELOR_GLOBAL type name.
     */
    private void parseWelbelorGlobalAuth(JSONObject object) throws JSONException {
        JSONObject welbelorElement = object.optJSONObject("welbelor_global_auth");
        if (welbelorElement == null) {
            return;
        }

        String clientId = welbelorElement.getString("client_id");
        String clientSecret = welbelorElement.getString("client_secret");
        String callBackUrl = welbelorElement.getString("client_callback_url");

        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", clientId);
        bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);
        bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", callBackUrl);

        getConfig().getClientConfig()
                .putBundle(LoginProviderType.WELBELOR_GLOBAL.toString(), bundle);
    }

    /**
     * Same keys as the global section without a callback URL, stored under WELBELOR_EMAIL.
     */
    private void parseWelbelorEmailAuth(JSONObject object) throws JSONException {
        JSONObject welbelorElement = object.optJSONObject("welbelor_email_auth");
        if (welbelorElement == null) {
            return;
        }

        String clientId = welbelorElement.getString("client_id");
        String clientSecret = welbelorElement.getString("client_secret");

        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", clientId);
        bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);

        getConfig().getClientConfig()
                .putBundle(LoginProviderType.WELBELOR_EMAIL.toString(), bundle);
    }

    /**
     * Four required keys: id, secret, callback URL and name.
     */
    private void parseNaverAuth(JSONObject object) throws JSONException {
        JSONObject naverElement = object.optJSONObject("naver_auth");
        if (naverElement == null) {
            return;
        }

        String clientId = naverElement.getString("client_id");
        String clientSecret = naverElement.getString("client_secret");
        String callBackUrl = naverElement.getString("client_callback_url");
        String clientName = naverElement.getString("client_name");

        Bundle bundle = new Bundle();
        bundle.putString("NAVER_CLIENT_ID", clientId);
        bundle.putString("NAVER_CLIENT_SECRET", clientSecret);
        bundle.putString("NAVER_CLIENT_NAME", clientName);
        bundle.putString("NAVER_CLIENT_CALLBACK_URL", callBackUrl);

        getConfig().getClientConfig().putBundle(LoginProviderType.NAVER.toString(), bundle);
    }

    /**
     * Same three keys as the global section, stored under the WELBELOR type, which openWelbelorSso
     * requires of the current login.
     */
    private void parseWelbelorKrAuth(JSONObject object) throws JSONException {
        JSONObject welbelorElement = object.optJSONObject("welbelor_kr_auth");
        if (welbelorElement == null) {
            return;
        }

        String clientId = welbelorElement.getString("client_id");
        String clientSecret = welbelorElement.getString("client_secret");
        String callBackUrl = welbelorElement.getString("client_callback_url");

        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", clientId);
        bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);
        bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", callBackUrl);

        getConfig().getClientConfig().putBundle(LoginProviderType.WELBELOR.toString(), bundle);
    }

    /**
     * Same three keys, stored under WELBELOR_JP.
     */
    private void parseWelbelorJpAuth(JSONObject object) throws JSONException {
        JSONObject welbelorElement = object.optJSONObject("welbelor_jp_auth");
        if (welbelorElement == null) {
            return;
        }

        String clientId = welbelorElement.getString("client_id");
        String clientSecret = welbelorElement.getString("client_secret");
        String callBackUrl = welbelorElement.getString("client_callback_url");

        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", clientId);
        bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);
        bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", callBackUrl);

        getConfig().getClientConfig().putBundle(LoginProviderType.WELBELOR_JP.toString(), bundle);
    }

    /**
     * Reuses the WELBELOR_CLIENT_ID and WELBELOR_CLIENT_SECRET bundle keys under the NINTENDO_DEV
     * type; parseNintendo does the same under NINTENDO.
     */
    private void parseNintendoDev(JSONObject object) throws JSONException {
        JSONObject nintendoDevElement = object.optJSONObject("nintendo_dev_auth");
        if (nintendoDevElement == null) {
            return;
        }

        String clientId = nintendoDevElement.getString("client_id");
        String clientSecret = nintendoDevElement.getString("client_secret");

        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", clientId);
        bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);

        getConfig().getClientConfig().putBundle(LoginProviderType.NINTENDO_DEV.toString(), bundle);
    }

    private void parseNintendo(JSONObject object) throws JSONException {
        JSONObject nintendoElement = object.optJSONObject("nintendo_auth");
        if (nintendoElement == null) {
            return;
        }

        String clientId = nintendoElement.getString("client_id");
        String clientSecret = nintendoElement.getString("client_secret");

        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", clientId);
        bundle.putString("WELBELOR_CLIENT_SECRET", clientSecret);

        getConfig().getClientConfig().putBundle(LoginProviderType.NINTENDO.toString(), bundle);
    }

    /**
     * Uses optString, so a present section without version stores "" instead of throwing.
     */
    private void parsePlayStore(JSONObject object) throws JSONException {
        JSONObject playStoreElement = object.optJSONObject("play_store");
        if (playStoreElement == null) {
            return;
        }

        String version = playStoreElement.optString("version", "");

        Bundle bundle = new Bundle();
        bundle.putString("version", version);

        getConfig().getClientConfig().putBundle("playstore", bundle);
    }

    /**
     * Both values are optional and default to "".
     */
    private void parseOneStore(JSONObject object) throws JSONException {
        JSONObject oneStoreElement = object.optJSONObject("one_store");
        if (oneStoreElement == null) {
            return;
        }

        String appId = oneStoreElement.optString("app_id", "");
        String publicKey = oneStoreElement.optString("public_key", "");

        Bundle bundle = new Bundle();
        bundle.putString("ONESTORE_APP_ID", appId);
        bundle.putString("ONESTORE_PUBLIC_KEY", publicKey);

        getConfig().getClientConfig().putBundle("onestore", bundle);
    }

    /**
     * client_id is required and stored as LINE_CHANNEL_ID.
     */
    private void parseLineAuth(JSONObject object) throws JSONException {
        JSONObject lineElement = object.optJSONObject("line_auth");
        if (lineElement == null) {
            return;
        }

        String channelId = lineElement.getString("client_id");

        Bundle bundle = new Bundle();
        bundle.putString("LINE_CHANNEL_ID", channelId);

        getConfig().getClientConfig().putBundle(LoginProviderType.LINE.toString(), bundle);
    }

    /**
     * Reads top-level keys of the notice response rather than a section. log_level is required.
     * Multi-login defaults to false when missing or not a boolean, and the region-group flag
     * defaults to false. The country defaults to a1 and is lower-cased, so "KR" is stored as "kr".
     */
    private void parseLogSettings(JSONObject object) throws JSONException {
        Bundle config = getConfig().getClientConfig();
        int logLevel = object.getInt("log_level");
        config.putInt("MOCAA_LOG_LEVEL", logLevel);
        try {
            // getBoolean also accepts the strings true and false; anything else throws, and the
            // catch stores false.
            boolean isMulti = object.getBoolean("is_multilogin");
            config.putBoolean("MOCAA_ALLOW_MULTI_AUTH", isMulti);
        } catch (JSONException e) {
            config.putBoolean("MOCAA_ALLOW_MULTI_AUTH", false);
        }
        config.putBoolean("MOCAA_IS_SERVICE_REGION_GROUP",
                object.optBoolean("is_service_region_group", false));
        config.putString("MOCAA_COUNTRY_CODE",
                object.optString("country", "a1").toLowerCase());
    }

    /**
     * The synchronous PGS wrappers pass a null listener. All of them do nothing while pgsManager
     * is null, before the first initialize.
     */
    void unlockAchievement(String achievementId) {
        if (pgsManager != null) {
            pgsManager.getAchievements().unlock(achievementId, null);
        }

    }

    /**
     * Async form: the listener receives the result, but is never called when pgsManager is null.
     */
    void unlockAchievementAsync(String achievementId, MocaaListener.ApiListener listener) {
        if (pgsManager != null) {
            pgsManager.getAchievements().unlock(achievementId, listener);
        }

    }

    /**
     * Passes numSteps to incrementSteps with no listener, so the outcome is not reported back.
     */
    void incrementAchievement(String achievementId, int numSteps) {
        if (pgsManager != null) {
            pgsManager.getAchievements().incrementSteps(achievementId, numSteps, null);
        }

    }

    void incrementAchievementAsync(String achievementId, int numSteps,
            MocaaListener.ApiListener listener) {
        if (pgsManager != null) {
            pgsManager.getAchievements().incrementSteps(achievementId, numSteps, listener);
        }

    }

    void setAchievementSteps(String achievementId, int numSteps) {
        if (pgsManager != null) {
            pgsManager.getAchievements().setSteps(achievementId, numSteps, null);
        }

    }

    void setAchievementStepsAsync(String achievementId, int numSteps,
            MocaaListener.ApiListener listener) {
        if (pgsManager != null) {
            pgsManager.getAchievements().setSteps(achievementId, numSteps, listener);
        }

    }

    void loadAchievements(Activity activity, MocaaListener.LoadAchievementsListener listener) {
        if (pgsManager != null) {
            pgsManager.getAchievements().load(activity, listener);
        }

    }

    void showAchievements(Activity activity, MocaaListener.ApiListener listener) {
        if (pgsManager != null) {
            pgsManager.getAchievements().show(activity, listener);
        }

    }

    void showAchievementList(Activity activity) {
        if (pgsManager != null) {
            pgsManager.getAchievements().show(activity, null);
        }

    }

    void showVideos(Activity activity, MocaaListener.ApiListener listener) {
        if (pgsManager != null) {
            pgsManager.getVideos().show(activity, listener);
        }
    }

    /**
     * isPgsConnected reads its state from the same SignIn helper.
     */
    void signOutPgs(Activity activity, MocaaListener.ApiListener listener) {
        if (pgsManager != null) {
            pgsManager.getSignIn().signOut(activity, listener);
        }

    }

    void signInPgs(Activity activity, MocaaListener.ApiListener listener) {
        if (pgsManager != null) {
            pgsManager.getSignIn().signIn(activity, listener);
        }

    }

    /**
     * Still needs a leaderboard id; it differs from showLeaderboard only by passing no listener.
     */
    void showDefaultLeaderboard(Activity activity, String leaderboardId) {
        if (pgsManager != null) {
            pgsManager.getLeaderboard().show(activity, leaderboardId, null);
        }

    }

    void showLeaderboard(Activity activity, String leaderboardId,
            MocaaListener.ApiListener listener) {
        if (pgsManager != null) {
            pgsManager.getLeaderboard().show(activity, leaderboardId, listener);
        }

    }

    void submitScore(String leaderboardId, long score) {
        if (pgsManager != null) {
            pgsManager.getLeaderboard().submitScore(leaderboardId, score, null);
        }

    }

    void submitScoreAsync(String leaderboardId, long score, MocaaListener.ApiListener listener) {
        if (pgsManager != null) {
            pgsManager.getLeaderboard().submitScore(leaderboardId, score, listener);
        }

    }

    AuthProvider getCurrentAuth() {
        return this.currentAuth;
    }

    void setCurrentAuth(AuthProvider auth) {
        this.currentAuth = auth;
    }

    /**
     * Moves pendingAuth into currentAuth only when both exist. With no current login nothing
     * changes and the pending provider stays where it is. The replaced provider gets no release
     * call here.
     */
    void promotePendingAuth() {
        if (currentAuth != null && pendingAuth != null) {
            currentAuth = pendingAuth;
            pendingAuth = null;
        }
    }

    /**
     * Releases and drops the pending provider; addPartner and changePartner call it before
     * creating a new one.
     */
    void releasePendingAuth() {
        if (pendingAuth != null) {
            pendingAuth.release();
            pendingAuth = null;
        }
    }

    void setAccountKey(String key) {
        this.accountKey = key;
    }

    String getAccountKey() {
        return this.accountKey;
    }

    public int getGameAccountNo() {
        return this.gameAccountNo;
    }

    void setGameAccountNo(int number) {
        this.gameAccountNo = number;
    }

    public PermissionManager getPermission() {
        return this.permission;
    }

    /**
     * permission is created by initialize, so this needs initialize to have run.
     */
    void requestPermission(Activity activity, String permissionName, MocaaListener.ApiListener listener) {
        permission.request(activity, permissionName, listener);
    }

    /**
     * false before initialize creates pgsManager.
     */
    boolean isPgsConnected() {
        return pgsManager == null ? false : pgsManager.getSignIn().isConnected();
    }

    void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return this.playerId;
    }

    /**
     * Reports a login to the AMS library. Both Class.forName checks throw when its classes are
     * absent, and the catch only logs a warning, so the call is skipped.
     */
    void notifyAmsLogin(String reqId, String token) {
        try {
            // fails when the AMS library is not bundled with the app
            Class.forName("com.welbelor.ams.Sdk");
            Class.forName("com.welbelor.ams.interfaces.model.RequestOnLogin");
            // Uses the activity saved by initialize and passes an expiry of 10 minutes; the
            // listener only writes a debug log.
            Sdk.onLogin(((RequestOnLogin) new RequestOnLogin().setActivity(activity))
                    .setExpiredMinute(10)
                    .setReqId(reqId)
                    .setToken(token), new OnLoginListener() {
                public void onResult() {
                    MocaaLog.logDebug(TAG, "onLogin");
                }
            });
        } catch (Exception e) {
            MocaaLog.logWarn(TAG, e.toString());
        }
    }

    /**
     * Registers the listener, then replays any deep link that arrived before one was set; passing
     * null dispatches only what is already pending.
     */
    void setDeepLinkListener(Activity activity,
            MocaaListener.DeepLinkListener listener) {
        this.deepLinkListener = listener;
        dispatchDeepLink(null);
    }

    /**
     * A non-null map replaces the pending one, while null retries the pending one. Delivery needs
     * a listener, pending parameters and a deep_link entry; otherwise the parameters keep waiting.
     */
    void dispatchDeepLink(Map<String, Object> parameters) {
        if (parameters != null) {
            this.pendingDeepLinkParams = parameters;
        }

        try {
            if (deepLinkListener != null && pendingDeepLinkParams != null
                    && pendingDeepLinkParams.containsKey("deep_link")) {
                // The account number comes from the parameters as an Integer, or else from the
                // current gameAccountNo.
                int gameAccountNo = pendingDeepLinkParams.containsKey("game_account_no")
                        ? ((Integer) pendingDeepLinkParams.get("game_account_no")).intValue()
                        : this.gameAccountNo;
                String deepLink = pendingDeepLinkParams.get("deep_link").toString();
                // The prefix is matched in lower case. substring(15) then drops its 15 characters
                // from the original text, so only the part after # is delivered.
                if (deepLink.toLowerCase().startsWith("wmp://deeplink#")) {
                    deepLink = deepLink.substring(15);
                }

                // Cleared before posting, so each deep link is delivered at most once.
                pendingDeepLinkParams = null;
                final String finalDeepLink = deepLink;
                final int finalGameAccountNo = gameAccountNo;
                // Delivered on the UI thread of the activity saved by initialize.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deepLinkListener.onDeepLinkRequest(finalGameAccountNo, finalDeepLink);
                    }
                });
            }
        } catch (Exception ex) {
            MocaaLog.logError(TAG, ex.toString());
        }
    }

    /**
     * Does nothing before initialize creates webViewManager.
     */
    void setWebViewOpacityListener(Activity activity,
            MocaaListener.WebViewOpacityChangeListener listener) {
        if (webViewManager != null) {
            webViewManager.setOpacityChangeListener(listener);
        }

    }

    /**
     * These analytics calls forward directly to OrangeSdkProxy.
     */
    void setAttribute(String key, String value) {
        OrangeSdkProxy.setAttribute(key, value);
    }

    void removeAttribute(String key) {
        OrangeSdkProxy.removeAttribute(key);
    }

    void recordCustomEvent(String category, String name, String value) {
        OrangeSdkProxy.recordCustomEvent(category, name, value);
    }

    void startTransaction(String transactionId, String name) {
        OrangeSdkProxy.startTransaction(transactionId, name);
    }

    void setUsername(String username) {
        OrangeSdkProxy.setUsername(username);
    }

    void finishTransaction(String transactionId) {
        OrangeSdkProxy.finishTransaction(transactionId);
    }

    void startChildTransaction(String transactionId, String parentId, String name) {
        OrangeSdkProxy.startChildTransaction(transactionId, parentId, name);
    }

    void finishChildTransaction(String transactionId, String parentId) {
        OrangeSdkProxy.finishChildTransaction(transactionId, parentId);
    }

    /**
     * Looks for a FACEBOOK provider. With multi-auth it takes the first one in the saved
     * multi-login list; otherwise it checks only the current login. With none found, the listener
     * gets SDK_3RDPARTY_AUTH_NOT_AVAILABLE.
     */
    void showGameRequest(Activity activity, String title, String message, int filtersType,
            MocaaListener.ApiListener listener) {
        FacebookAuthProvider provider = null;
        boolean isFind = false;
        if (config.getAllowMultiAuth()) {
            Vector<AuthProvider> vector = getConfig().getMultiLogin(activity);
            if (!vector.isEmpty()) {
                Iterator<AuthProvider> it = vector.iterator();
                while (it.hasNext()) {
                    AuthProvider auth = it.next();
                    if (auth.getAuthType() == LoginProviderType.FACEBOOK) {
                        // Relies on FACEBOOK-type providers being FacebookAuthProvider instances.
                        provider = (FacebookAuthProvider) auth;
                        isFind = true;
                        break;
                    }
                }
            }
        } else if (currentAuth != null && currentAuth.getAuthType() == LoginProviderType.FACEBOOK) {
            provider = (FacebookAuthProvider) currentAuth;
            isFind = true;
        }
        if (provider == null || !isFind) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else {
            provider.showGameRequestDialog(activity, title, message, filtersType, listener);
        }
    }

    /**
     * Same provider lookup as showGameRequest, then a graph request for graphPath.
     */
    void requestFacebookGraph(Activity activity, String graphPath,
            MocaaListener.ApiListener listener) {
        FacebookAuthProvider provider = null;
        boolean isFind = false;
        if (config.getAllowMultiAuth()) {
            Vector<AuthProvider> vector = getConfig().getMultiLogin(activity);
            if (!vector.isEmpty()) {
                Iterator<AuthProvider> it = vector.iterator();
                while (it.hasNext()) {
                    AuthProvider auth = it.next();
                    if (auth.getAuthType() == LoginProviderType.FACEBOOK) {
                        provider = (FacebookAuthProvider) auth;
                        isFind = true;
                        break;
                    }
                }
            }
        } else if (currentAuth != null && currentAuth.getAuthType() == LoginProviderType.FACEBOOK) {
            provider = (FacebookAuthProvider) currentAuth;
            isFind = true;
        }

        if (provider == null || !isFind) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else {
            provider.getGraphRequest(activity, graphPath, listener);
        }
    }

    /**
     * Only with multi-auth: no current login gives SDK_3RDPARTY_AUTH_FAILED, otherwise the server
     * is asked. Without multi-auth the answer is SDK_3RDPARTY_AUTH_NOT_AVAILABLE.
     */
    void getAddedPartners(Activity activity, MocaaListener.ApiListener listener) {
        if (getConfig().getAllowMultiAuth()) {
            if (currentAuth == null) {
                listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
            } else {
                RequestFactory.makeGetAddedPartnersRequest(activity, listener).request();
            }
            return;
        }
        listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
    }

    /**
     * The store calls use storeHelper, which exists only between initialize and release.
     */
    void initStore(Activity activity, String storeType, MocaaListener.ApiListener listener) {
        storeHelper.initStore(activity, storeType, listener);
    }

    void purchase(Activity activity, String productId, String worldId, String serverId,
            String reserved, MocaaListener.ApiListener listener) {
        storeHelper.purchase(activity, productId, worldId, serverId, reserved, listener);
    }

    void registDevice(Activity activity, MocaaListener.ApiListener listener) {
        ApiRequestFactory.makeRegistDeviceRequest(activity, listener).request();
    }

    /**
     * Needs multi-auth, a current login and a pending one such as addPartner sets; the request
     * sends both. Any missing condition gives SDK_3RDPARTY_AUTH_NOT_AVAILABLE.
     */
    void overwritePartner(Activity activity, MocaaListener.ApiListener listener) {
        if (!getConfig().getAllowMultiAuth()) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else if (currentAuth == null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else if (pendingAuth == null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        } else {
            RequestFactory
                    .makeOverwritePartnerRequest(activity, currentAuth, pendingAuth, listener)
                    .request();
        }
    }

    void restorePurchases(Activity activity, MocaaListener.ApiListener listener) {
        storeHelper.restorePurchase(activity, listener);
    }

    void forceConsumeItems(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener) {
        storeHelper.forceConsumeAllItems(activity, listener);
    }

    StoreManager getStoreHelper() {
        return this.storeHelper;
    }

    GoogleApiClient getApiClient() {
        return null;
    }

    AccessTokenManager getTokenManager() {
        return this.tokenManager;
    }

    /**
     * These URL getters return "" only when urlSet is null; before any notice the fields already
     * hold "".
     */
    String getInviteUrl() {
        return urlSet != null ? urlSet.inviteUrl : "";
    }

    String getAgreementUrl() {
        return urlSet != null ? urlSet.agreementUrl : "";
    }

    /**
     * For each policy, looks up langCode in the language-keyed object and falls back to the
     * default language. Example: fr missing and default en present gives the en value; neither
     * present gives "". Both keys are always in the returned object.
     */
    JSONObject getPolicies(String langCode) {
        String servicePolicy = "";
        String privacyPolicy = "";
        try {
            if (urlSet == null) {
                servicePolicy = "";
                privacyPolicy = "";
            } else {
                if (urlSet.servicePolicy != null) {
                    servicePolicy = urlSet.servicePolicy.optString(langCode);
                    // optString returns "" for a missing key, so a length below 1 means absent or
                    // empty.
                    if (servicePolicy.length() < 1) {
                        servicePolicy = urlSet.servicePolicy.optString(urlSet.languageCode);
                    }
                }
                if (urlSet.privacyPolicy != null) {
                    privacyPolicy = urlSet.privacyPolicy.optString(langCode);
                    if (privacyPolicy.length() < 1) {
                        privacyPolicy = urlSet.privacyPolicy.optString(urlSet.languageCode);
                    }
                }
            }
        } catch (Exception e) {
            MocaaLog.logError(TAG, e.toString());
        }
        // The response is built even after an error, keeping the values found so far.
        JSONObject response = new JSONObject();
        try {
            response.put("servicePolicy", StringUtil.nullToEmpty(servicePolicy));
            response.put("privacyPolicy", StringUtil.nullToEmpty(privacyPolicy));
        } catch (JSONException e2) {
        }
        return response;
    }

    String getRefundPurchaseUrl() {
        return urlSet != null ? urlSet.refundPurchaseUrl : "";
    }

    String getMfaUrl() {
        return urlSet != null ? urlSet.mfaUrl : "";
    }

    void refundPurchase(Activity activity, String productId, String orderId,
            MocaaListener.ApiListener apiListener) {
        storeHelper.refundPurchase(activity, productId, orderId, apiListener);
    }

    void getRefundList(Activity activity, MocaaListener.ApiListener listener) {
        RequestFactory2.makeGetRefundListRequest(activity, listener).request();
    }

    /**
     * Fetches the refund list first. A failed request, or a server code other than 1, forwards the
     * result code. Any refunds still listed give a success result whose response carries
     * return_code 90206, and no release request is sent. Only an empty list leads to the release
     * request.
     */
    void releaseRefundBlock(final Activity activity, final MocaaListener.ApiListener listener) {
        RequestFactory2.makeGetRefundListRequest(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult mocaaApiResult) {
                if (!mocaaApiResult.isSuccess()
                        || mocaaApiResult.getServerReturnCode() != 1) {
                    listener.onResult(
                            MocaaApiResult.resultFromErrorCode(mocaaApiResult.getResultCode()));
                } else if (mocaaApiResult.getResponse().optInt("total_count", 0) > 0) {
                    MocaaApiResult result = MocaaApiResult.resultFromErrorCode(1);
                    try {
                        JSONObject result2 = new JSONObject();
                        result2.put("return_code", 90206);
                        result2.put("memo", "");
                        result.setResponse(result2);
                    } catch (Exception e) {
                    }
                    listener.onResult(result);
                } else {
                    RequestFactory.makeReleaseRefundBlockRequest(activity, listener).request();
                }
            }
        }).request();
    }

    void setPushNotification(Activity activity, boolean pushAllowed, boolean gamePushAllowed,
            boolean nightPushAllowed, boolean customPushAllowed, final MocaaListener.ApiListener listener) {
        ApiRequestFactory.makeSetPushNotificationRequest(activity, pushAllowed, gamePushAllowed, nightPushAllowed,
                customPushAllowed, listener).request();
    }

    void getPushNotification(Activity activity, String pushId, MocaaListener.ApiListener listener) {
        ApiRequestFactory.makeGetPushNotificationRequest(activity, pushId, listener).request();
    }

    void deleteDevice(Activity activity, MocaaListener.ApiListener listener) {
        ApiRequestFactory.makeDeleteDeviceRequest(activity, listener).request();
    }

    void updateDevice(Activity activity, int accountNo, String authKey,
            MocaaListener.ApiListener listener) {
        ApiRequestFactory.makeUpdateDeviceRequest(activity, accountNo, authKey, listener)
                .request();
    }

    void updatePushNotification(Activity activity, String identityKey,
            MocaaListener.ApiListener listener) {
        ApiRequestFactory.makeUpdatePushNotificationRequest(activity, identityKey, listener).request();
    }

    /**
     * Removes any in-app web view before the request. URLs fall back to the saved base set only
     * when the request succeeds with server code 1; the listener gets the original result either
     * way.
     */
    void logout(Activity activity, int accountNo, final MocaaListener.ApiListener listener) {
        if (webViewManager != null) {
            webViewManager.remove();
        }
        RequestFactory.makeLogoutRequest(activity, accountNo, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult mocaaApiResult) {
                if (mocaaApiResult.isSuccess() && mocaaApiResult.getServerReturnCode() == 1) {// success=true
                    clearUrls();
                }
                listener.onResult(mocaaApiResult);
            }
        }).request();
    }

    /**
     * Same URL handling as logout, for the disconnect request.
     */
    void disconnect(Activity activity, int accountNo, final MocaaListener.ApiListener listener) {
        if (webViewManager != null) {
            webViewManager.remove();
        }
        RequestFactory.makeDisconnectRequest(activity, accountNo, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult mocaaApiResult) {
                if (mocaaApiResult.isSuccess() && mocaaApiResult.getServerReturnCode() == 1) {// success=true
                    clearUrls();
                }
                listener.onResult(mocaaApiResult);
            }
        }).request();
    }

    /**
     * Rewraps the maintenance result: the response always carries return_code 1, and is_open is
     * true for code 1 unless the check found a maintenance under way.
     */
    void checkMaintenance(Activity activity, final MocaaListener.ApiListener listener) {
        boolean isLive = "SERVER_LIVE".equals(config.getServerMode());
        new MocaaMaintenance(isLive).justCheck(config, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                int resultCode = result.getResultCode();
                int code;
                // a result of 100801 is reported as an open service
                if (resultCode == MocaaError.SDK_MAINTENANCE_IO_ERROR) {
                    code = 1;
                } else {
                    code = result.getResultCode();
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("return_code", 1);
                    response.put("memo", "");
                    // Examples: code 1 with no response body gives true, and code 1 with is_open
                    // false gives false. Any other code gives false.
                    response.put("is_open", code == 1 && (result.getResponse() == null || result.getResponse().optBoolean("is_open")));
                    response.put("message", result.getResponse().optString("message"));
                } catch (Exception e) {
                }
                // Built from the mapped code, so an I/O error is reported as 1.
                MocaaApiResult maintenanceResult = MocaaApiResult.resultFromErrorCode(code);
                maintenanceResult.setResponse(response);
                listener.onResult(maintenanceResult);
            }
        });
    }

    /**
     * Runs the AMS captcha for the current game account and wraps the outcome as an HTTP 200
     * reply, so the listener parses it like a server response.
     */
    void executeCaptcha(Activity activity, HashMap<String, String> properties,
            final MocaaListener.AMSListener amsListener) {
        RequestExecuteCaptcha request = new RequestExecuteCaptcha();
        request.setActivity(activity);
        request.setGameAccountNo(getGameAccountNo());
        request.setProperty(properties);
        Sdk.executeCaptcha(request, new OnExecuteCaptchaListener() {
            public void onResult(ResultCaptcha resultCaptcha) {

                JSONObject result = new JSONObject();

                try {
                    int code = resultCaptcha.getCode();
                    // Codes above AMS_ERROR_OFFSET lose 9000 and lower ones pass unchanged; for
                    // example, 9123, when above the offset, becomes 123.
                    result.putOpt("return_code",
                            code > ErrorCode.AMS_ERROR_OFFSET.value() ? code - 9000 : code);
                    result.putOpt("is_show", resultCaptcha.getIsShow());
                } catch (JSONException exception) {
                }

                // JSON errors above are ignored, and the reply carries whatever was put before
                // them.
                amsListener.onResult(
                        MocaaApiResult.resultFromHttpResult(HttpURLConnection.HTTP_OK,
                                result.toString(),
                                null)
                );
            }
        });
    }

    /**
     * Loads the notice, then applies its auth config, URLs, maintenance state, auto-PGS flag and
     * permission options before reporting to the listener. A failed request reports its error with
     * isOpen false and a null message.
     */
    void loadNoticeAndInit(final Activity activity, final MocaaListener.InitializeListener listener) {
        RequestFactory.makeNoticeRequest(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult apiResult) {
                int code = apiResult.getResultCode();
                if (code == 1) {
                    // Defaults: without a maintenance object, or when the server's return_code is
                    // not 1, the result is Success, open, with an empty message.
                    boolean isOpen = true;
                    String message = "";

                    if (apiResult.getResponse().optInt("return_code") == 1) {
                        JSONObject response = apiResult.getResponse();

                        try {
                            JSONException e = parseAuthConfig(response);
                            // parseAuthConfig returns the exception rather than throwing it, so it
                            // is rethrown here to reach the catch below.
                            if (e != null) {
                                throw e;
                            }

                            // false writes into urlHolder, the base set that clearUrls restores.
                            updateUrls(response, false);
                            JSONObject maintenanceJson = response.optJSONObject("maintenance");
                            if (maintenanceJson != null) {
                                // optBoolean gives false for a missing is_open, so a maintenance
                                // object without it counts as closed.
                                isOpen = maintenanceJson.optBoolean("is_open");
                                message = maintenanceJson.optString("message");
                            }

                            boolean isAutoPgs = response.optBoolean("is_auto_pgs", false);
                            setAutoPgs(isAutoPgs);

                            // Needs the PermissionManager created by initialize.
                            permission.updateOptions(customUrlArray);

                        } catch (JSONException e) {
                            // A parse failure reports SDK_PARSE_ERROR as closed, and the URL,
                            // maintenance and flag updates are skipped.
                            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_PARSE_ERROR), false, null);
                            return;
                        }
                    }

                    listener.onResult(MocaaResult.Success, isOpen, message);
                } else {
                    // Notice 실패
                    listener.onResult(
                            MocaaResult.resultFromError(apiResult.getResultCode(), apiResult.getErrorDescription()),
                            false,
                            null);
                }
            }
        }).request();
    }

    String getBlockMessageUrl() {
        return urlSet != null ? urlSet.blockMessageUrl : "";
    }

    /**
     * Requests banners and opens the banner popup when at least one is listed. On a failed request
     * or a zero total_count, the listener only gets onClosed.
     */
    void showBanners(final Activity activity, final MocaaListener.PopupListener listener) {
        RequestFactory.makeBannerRequest(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult mocaaApiResult) {
                if (mocaaApiResult.getResultCode() == 1) {
                    JSONObject response = mocaaApiResult.getResponse();
                    if (response.optInt("total_count") > 0) {
                        JSONArray items = response.optJSONArray("items");
                        List<MocaaBannerInfo> list = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject banner = items.optJSONObject(i);
                            // Entries that are not JSON objects are skipped.
                            if (banner != null) {
                                int bannerId = banner.optInt("banner_id");
                                String bannerCode = banner.optString("banner_code");
                                String bannerType = banner.optString("banner_type");
                                String bannerName = banner.optString("banner_name");
                                String content = banner.optString("content");
                                String link = banner.optString("link");
                                boolean isCloseCheckbox = banner.optBoolean("is_close_checkbox");
                                int priority = banner.optInt("priority");
                                // Both display dates are set to the current time rather than read
                                // from the response.
                                Date showFrom = new Date();
                                Date showTo = new Date();
                                list.add(new MocaaBannerInfo(
                                        bannerId,
                                        bannerCode,
                                        bannerType,
                                        bannerName,
                                        content,
                                        link,
                                        showFrom,
                                        showTo,
                                        isCloseCheckbox,
                                        priority));
                            }
                        }
                        // Sorts by priority, highest first. Collections.sort is stable, so equal
                        // priorities keep the server's order. Example: 1, 5, 3 becomes 5, 3, 1.
                        Collections.sort(list, new Comparator<MocaaBannerInfo>() {
                            @Override
                            public int compare(MocaaBannerInfo lhs, MocaaBannerInfo rhs) {
                                if (lhs.getPriority() < rhs.getPriority()) {
                                    return 1;
                                }
                                return lhs.getPriority() > rhs.getPriority() ? -1 : 0;
                            }
                        });
                        openBannerPopup(activity, list, listener);
                        return;
                    }
                    listener.onClosed();
                    return;
                }
                listener.onClosed();
            }
        }).request();
    }

    /**
     * Shows a popup with both do-not-open options off.
     */
    void showPopup(PopupType popupType, Activity activity, HashMap<String, String> properties,
            MocaaListener.PopupListener listener) {
        showPopupOfType(popupType, activity, false, false, properties, listener);
    }

    /**
     * Maps each popup type to a URL and frame options. NOTICE, CS without SSO, FAQ and POSTBOX use
     * the top frame with scroll-to-top, and EVENT uses the bottom frame. COMMUNITY adds the
     * properties, OVERLAY_COMMUNITY loads into the in-app web view, and BANNER ignores the
     * options.
     */
    void showPopupOfType(PopupType popupType, Activity activity, boolean useDoNotOpenAgain,
            boolean useDoNotOpenToday, HashMap<String, String> properties,
            MocaaListener.PopupListener listener) {
        switch (popupType) {
            case NOTICE:
                openWebView(activity, listener, urlSet.noticeUrl, true, false, useDoNotOpenAgain,
                        useDoNotOpenToday, true);
                return;
            case EVENT:
                openWebView(activity, listener, urlSet.eventUrl, false, true, useDoNotOpenAgain,
                        useDoNotOpenToday, false);
                return;
            case CS:
                // With SSO on, the CS page opens only after openWelbelorSso gets a cookie.
                if (config.getUseWelbelorSSO()) {
                    openWelbelorSso(activity, listener, urlSet.csUrl, true, false, useDoNotOpenAgain,
                            useDoNotOpenToday, false);
                    return;
                } else {
                    openWebView(activity, listener, urlSet.csUrl, true, false, useDoNotOpenAgain,
                            useDoNotOpenToday, true);
                    return;
                }
            case FAQ:
                openWebView(activity, listener, urlSet.faqUrl, true, false, useDoNotOpenAgain,
                        useDoNotOpenToday, true);
                return;
            case BANNER:
                showBanners(activity, listener);
                return;
            case COUPON:
                // Coupons need a nonce and a CouponListener, so they go through openCoupon; asking
                // for one here throws.
                throw new IllegalArgumentException();
            case POSTBOX:
                openWebView(activity, listener, urlSet.postUrl, true, false, useDoNotOpenAgain,
                        useDoNotOpenToday, true);
                return;
            case COMMUNITY:
                openWebViewWithProperty(activity, listener, urlSet.communityUrl, properties, true, false,
                        useDoNotOpenAgain, useDoNotOpenToday, false);
                return;
            case OVERLAY_COMMUNITY:
                openInWebView(activity, listener, urlSet.communityUrl, properties);
                return;
            // Any other type does nothing and never calls the listener.
            default:
                break;
        }
    }

    /**
     * The next onActivityResult delivers one result to this provider and then drops it.
     */
    void setOverlayAuth(AuthProvider authProvider) {
        overlayAuth = authProvider;
    }

    /**
     * MfaDialog's result goes unchanged to the caller's listener.
     */
    void showMfa(Activity activity, final MocaaListener.MFAListener mfaListener) {
        MfaDialog dialog = new MfaDialog();
        dialog.show(activity, new MocaaListener.MFAListener() {
            @Override
            public void onResult(MocaaResult mocaaResult) {
                mfaListener.onResult(mocaaResult);
            }
        });
    }

    /**
     * Runs a captcha once the AMS library is ready: directly if Sdk.isInit() is true, otherwise
     * after Sdk.init succeeds. A failed init gives SDK_NOT_INITIALIZED and runs no captcha.
     */
    void ensureAmsAndRun(final Activity activity, final HashMap<String, String> properties,
            final MocaaListener.AMSListener listener) {
        if (Sdk.isInit()) {
            executeCaptcha(activity, properties, listener);
            return;
        }

        // Only SERVER_ALPHA maps to ALPHA; every other mode, SERVER_DEV included, uses LIVE.
        ServerMode serverMode = ServerMode.LIVE;
        if (config.getServerMode().equals("SERVER_ALPHA")) {
            serverMode = ServerMode.ALPHA;
        }

        Sdk.init(((RequestInit) new RequestInit().setActivity(activity))
                .setServiceCode(config.getServiceCode())
                .setServerMode(serverMode)
                .setServerRegion(ServerRegion.fromString(config.getMapiLocation()))
                .setOAuthClientId(config.getClientId())
                .setOAuthClientSecret(config.getClientSecret())
                .setUUID(MocaaDevice.getUUID(activity))
                .setADID(MocaaDevice.getAdvertisingId())
                .setCountry(MocaaDevice.getCountryCode())
                .setLanguage(MocaaDevice.getLanguageCode())
                .setClientIp(MocaaDevice.getClientIp(this.activity)), new OnInitListener() {
            public void onResult(ResultInit result) {
                MocaaLog.logDebug(TAG, "ams init : success = " + result.isSuccess() +
                        ", code : " + result.getCode() + ", message :" + result.getMessage());

                if (!result.isSuccess()) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
                    return;
                }

                executeCaptcha(activity, properties, listener);
            }
        });
    }

    /**
     * Launches ModalWebViewActivity with the URL, properties and container options. The popup
     * listener is handed over through a static setter before the launch.
     */
    void openModalWebView(Activity activity, String url,
            HashMap<String, String> properties,
            List<String> containerInfo,
            MocaaListener.PopupListener listener) {
        ModalWebViewActivity.setPopupListener(listener);

        Intent intent = new Intent(activity, ModalWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("resourceUrl", url);
        bundle.putSerializable("property", properties);
        // The cast needs an ArrayList; showWebView passes one.
        bundle.putStringArrayList("containerInfo",
                (ArrayList<String>) containerInfo);
        intent.putExtras(bundle);

        // Orientation follows the current screen: landscape or portrait, and ALL for anything else
        // or on error.
        String orientation = "WEBVIEW_ORIENTATION_ALL";
        try {
            int currentOrientation = activity.getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = "WEBVIEW_ORIENTATION_LANDSCAPE";
            } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                orientation = "WEBVIEW_ORIENTATION_PORTRAIT";
            }
        } catch (Exception e) {

        }
        intent.putExtra("WEBVIEW_ORIENTATION", orientation);

        // setPackage keeps the intent inside this app.
        intent.setPackage(activity.getPackageName());

        activity.startActivity(intent);
    }

    /**
     * Opens the coupon page as view type 3 with the nonce and properties. With no coupon URL, the
     * listener gets SDK_NOT_AVAILABLE_URL.
     */
    void openCoupon(Activity activity, int couponNonce, HashMap<String, String> properties,
            MocaaListener.CouponListener listener) {
        if (!TextUtils.isEmpty(urlSet.couponUrl)) {
            HostActivity.setCouponListener(listener);
            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", 3);
            intent.putExtra("kKEY_URL", urlSet.couponUrl);
            intent.putExtra("kKEY_COUPON_NONCE", couponNonce);
            intent.putExtra("kKEY_PROPERTY", properties);

            // Orientation here comes from the client config, default ALL, not from the screen as
            // in openModalWebView.
            String orientation = getConfig().getClientConfig().getString(
                    "WEBVIEW_ORIENTATION",
                    "WEBVIEW_ORIENTATION_ALL");
            intent.putExtra("WEBVIEW_ORIENTATION",
                    orientation);

            intent.setPackage(activity.getPackageName());
            activity.startActivity(intent);
            return;
        }
        listener.onResult(MocaaCouponResult.resultFromErrorCode(MocaaError.SDK_NOT_AVAILABLE_URL));
    }

    /**
     * Opens the banner popup as view type 2. Each banner's bundle is stored under its name, and
     * the name array keeps the sorted order. Two banners with the same name share a key, so the
     * later bundle replaces the earlier.
     */
    private void openBannerPopup(Activity activity, List<MocaaBannerInfo> banners,
            MocaaListener.PopupListener listener) {
        HostActivity.setPopupListener(listener);

        Intent intent = new Intent(activity, HostActivity.class);
        intent.putExtra("kKEY_VIEWTYPE", 2);

        ArrayList<String> bannerNames = new ArrayList<>();
        for (MocaaBannerInfo banner : banners) {
            Bundle bannerInfo = banner.toBundle();
            bannerNames.add(banner.getBannerName());
            intent.putExtra(banner.getBannerName(), bannerInfo);
        }

        intent.putExtra("kKEY_BANNERNAMES", bannerNames.toArray(new String[bannerNames.size()]));

        String orientation = getConfig().getClientConfig().getString(
                "WEBVIEW_ORIENTATION",
                "WEBVIEW_ORIENTATION_ALL");
        intent.putExtra("WEBVIEW_ORIENTATION",
                orientation);

        intent.setPackage(activity.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * Launches HostActivity as view type 1 with the frame flags. An empty URL launches nothing and
     * calls onClosed when a listener is given.
     */
    private void openWebView(Activity activity, MocaaListener.PopupListener listener,
            String url, boolean useTopFrame, boolean useBottomFrame, boolean useDoNotOpenAgain,
            boolean useDoNotOpenToday, boolean useScrollTop) {
        if (!TextUtils.isEmpty(url)) {
            // The listener goes to HostActivity through a static setter before the activity
            // starts.
            HostActivity.setPopupListener(listener);

            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", 1);
            intent.putExtra("kKEY_URL", url);
            intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);
            intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
            intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);

            String orientation = getConfig().getClientConfig().getString(
                    "WEBVIEW_ORIENTATION",
                    "WEBVIEW_ORIENTATION_ALL");
            intent.putExtra("WEBVIEW_ORIENTATION",
                    orientation);

            intent.setPackage(activity.getPackageName());
            activity.startActivity(intent);
            return;
        }
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * Same as openWebView, plus the property map under kKEY_PROPERTY.
     */
    private void openWebViewWithProperty(Activity activity, MocaaListener.PopupListener listener,
            String url, HashMap<String, String> properties, boolean useTopFrame, boolean useBottomFrame,
            boolean useDoNotOpenAgain, boolean useDoNotOpenToday, boolean useScrollTop) {
        if (!TextUtils.isEmpty(url)) {
            HostActivity.setPopupListener(listener);

            Intent intent = new Intent(activity, HostActivity.class);
            intent.putExtra("kKEY_VIEWTYPE", 1);
            intent.putExtra("kKEY_URL", url);
            intent.putExtra("kKEY_PROPERTY", properties);
            intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);
            intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
            intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);

            String orientation =
                    getConfig().getClientConfig().getString(
                            "WEBVIEW_ORIENTATION",
                            "WEBVIEW_ORIENTATION_ALL");
            intent.putExtra("WEBVIEW_ORIENTATION",
                    orientation);

            intent.setPackage(activity.getPackageName());
            activity.startActivity(intent);
            return;
        }
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * Loads the URL into the in-app WebViewManager, created if needed. With properties, their
     * query string is appended after ?, or after & when the URL already has one; for example,
     * page?a=1 becomes page?a=1& followed by the query. Null properties load the URL as is.
     */
    private void openInWebView(final Activity activity, MocaaListener.PopupListener listener, final String url,
            final HashMap<String, String> properties) {
        if (!TextUtils.isEmpty(url)) {
            if (webViewManager == null) {
                webViewManager = new WebViewManager();
            }
            webViewManager.init(activity, listener, true);

            String otherParamSeparator = url.contains("?") ? "&" : "?";
            String finalUrl = String.format("%s%s%s", url, otherParamSeparator, UrlQueryBuilder.getQueryParameter(properties));

            if (properties != null) {
                webViewManager.loadUrl(finalUrl);
                return;
            } else {
                webViewManager.loadUrl(url);
                return;
            }
        }
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * True only when a manager exists and its remove call returns true.
     */
    boolean tryDismissWebView() {
        return dismissWebView();
    }

    private boolean dismissWebView() {
        if (webViewManager != null) {
            return webViewManager.remove();
        }
        return false;
    }

    /**
     * Creates a new pending provider marked for persistent login and sends the login request; the
     * result goes to the listener. loginNextPartner uses it for each partner.
     */
    void loginPersist(final Activity activity, LoginProviderType authType,
            final MocaaListener.LoginApiListener listener) {
        pendingAuth = AuthFactory.createAuth(activity, authType);
        pendingAuth.setPersistLogin(true);
        RequestFactory.makeLoginRequest(activity, pendingAuth, listener).request();
    }

    /**
     * Like loginPersist without the persist flag; LoginCheckListener and PgsAccountCallback use it
     * to repeat a login.
     */
    void login(final Activity activity, LoginProviderType authType,
            final MocaaListener.LoginApiListener listener) {
        pendingAuth = AuthFactory.createAuth(activity, authType);
        RequestFactory.makeLoginRequest(activity, pendingAuth, listener).request();
    }

    /**
     * Logs out through a new provider of the given type rather than currentAuth, with the same URL
     * reset as logout.
     */
    void logoutWithType(final Activity activity, int accountNo,
            LoginProviderType authType, final MocaaListener.ApiListener listener) {
        if (webViewManager != null) {
            webViewManager.remove();
        }

        RequestFactory
                .makeLogoutRequest(activity,
                        accountNo,
                        AuthFactory.createAuth(activity, authType),
                        new MocaaListener.ApiListener() {
                            @Override
                            public void onResult(MocaaApiResult apiResult) {
                                if (apiResult.isSuccess() && apiResult.getServerReturnCode() == 1) {// result = success
                                    clearUrls();
                                }

                                listener.onResult(apiResult);
                            }
                        })
                .request();
    }

    void requestMfa(Activity activity, MocaaListener.ApiListener listener) {
        MfaRequestFactory.makeMFARequest(activity, listener).request();
    }

    /**
     * Runs only for a logged-in WELBELOR-type provider with config set; otherwise the popup closes.
     * It posts providerCode=PRC001 with the current token as Authorization and body crypto turned
     * off.
     */
    private void openWelbelorSso(final Activity activity, final MocaaListener.PopupListener listener, final String url,
            final boolean useTopFrame, final boolean useBottomFrame, final boolean useDoNotOpenAgain,
            final boolean useDoNotOpenToday, final boolean useScrollTop) {
        if (currentAuth == null || config == null) {
            MocaaLog.logError(TAG, "invalid auth or not allocated config.");
            if (listener != null) {
                listener.onClosed();
            }
        } else if (currentAuth.getAuthType() != LoginProviderType.WELBELOR) {
            MocaaLog.logError(TAG, "Login provider type is not WELBELOR.");
            if (listener != null) {
                listener.onClosed();
            }
        } else {
            final String ssoUrl = getWelbelorSSOUrl();
            final String authKey = currentAuth.getToken(activity);
            MocaaLog.logDebug(TAG, "reqeust WELBELOR SSO");
            try {
                final HttpURLConnection con = ConnectionFactory.createConnectionNonAuthApi(ssoUrl);
                con.setRequestProperty("Authorization", authKey);

                HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor();
                httpRequestExecutor.setIgoreBodyCrypto(true);
                httpRequestExecutor.request(con, "providerCode=PRC001", new HttpRequestExecutor.RequestCallback() {

                    @Override
                    public void onRequestResult(int httpResult, String data, Exception e) {
                        if (200 == httpResult) {
                            // Stores the Set-Cookie header in the WebView CookieManager for the
                            // SSO URL before the CS page opens.
                            String setCookie = con.getHeaderField("Set-Cookie");
                            CookieManager.getInstance().setCookie(ssoUrl, setCookie);
                            openWebView(activity, listener, url, useTopFrame, useBottomFrame, useDoNotOpenAgain,
                                    useDoNotOpenToday, useScrollTop);
                        } else {
                            MocaaLog.logError(TAG, "failed to request WELBELOR SSO.");
                            if (listener != null) {
                                listener.onClosed();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Setup errors, such as a failed connection, close the popup too.
                e.printStackTrace();
                if (listener != null) {
                    listener.onClosed();
                }
            }
        }
    }

    MocaaPushManager getLocalPushManager() {
        return this.localPushManager;
    }

    /**
     * Reads autoPgs once and hands the same value to PlayGamesHelper and to LoginCheckListener,
     * which continues the login when PlayGamesHelper calls back.
     */
    void checkLogin(final Activity activity,
            final MocaaListener.LoginApiListener listener) {
        final boolean isAutoPGS = isAutoPgs();
        PlayGamesHelper.initialize(activity, isAutoPGS,
                new LoginCheckListener(this, isAutoPGS, listener, activity));
    }

    // Tries the saved partners one after another until a login succeeds.
    void loginNextPartner(final Activity activity, final Vector<AuthProvider> providers, final int index,
            final MocaaListener.LoginApiListener listener) {
        // Also taken at once for an empty list. With no success this round, an earlier login gives
        // SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP. Otherwise the last failure is reported, or
        // SDK_3RDPARTY_AUTH_NO_AUTOLOGIN when there is none.
        if (index > providers.size() - 1) {
            if (!loginDone) {
                if (getConfig().getWasLogin()) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP), null, null);
                    return;
                }
                MocaaApiResult lastResult = this.lastApiResult;
                if (lastResult != null) {
                    listener.onResult(lastResult, null, null);
                    return;
                }
                listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NO_AUTOLOGIN), null, null);
            }
            loginDone = false;
            return;
        }
        loginPersist(activity, providers.get(index).getAuthType(), new MocaaListener.LoginApiListener() {
            // Each listener keeps its own index. With three partners, failures at 0, 1 and 2 lead
            // to index 3 and the end branch.
            int currentIndex = index;

            @Override
            public void onResult(MocaaApiResult result, String data, String extra) {
                if (result.getResultCode() != 1) {
                    // Kept for the end branch in case every partner fails.
                    lastApiResult = result;
                    loginNextPartner(activity, providers, ++currentIndex, listener);
                } else {
                    loginDone = true;
                    listener.onResult(result, data, extra);
                    // Passing size forces the end branch, which reports nothing now that loginDone is
                    // true and clears it.
                    loginNextPartner(activity, providers, providers.size(), listener);
                }
            }
        });
    }

    /**
     * Needs multi-auth, a current login and a pending one; the load request sends the account
     * number with both.
     */
    void loadPartner(Activity activity, int accountNo, final MocaaListener.LoadPartnerListener listener) {
        if (getConfig().getAllowMultiAuth()) {
            if (currentAuth == null) {
                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
            } else if (pendingAuth == null) {
                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
            } else {
                RequestFactory
                        .makeLoadPartnerRequest(activity,
                                accountNo,
                                currentAuth,
                                pendingAuth,
                                listener)
                        .request();
            }
            return;
        }
        listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
    }

    /**
     * Needs multi-auth and a pending provider to cancel.
     */
    void cancelPartner(Activity activity, MocaaListener.CancelPartnerListener listener) {
        if (getConfig().getAllowMultiAuth()) {
            if (pendingAuth == null) {
                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
            } else {
                RequestFactory.makeCancelPartnerRequest(activity, pendingAuth, listener).request();
            }
        } else {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
        }
    }

    /**
     * Adds a partner login to the current one. Without a current login, or without multi-auth, the
     * answer is SDK_3RDPARTY_AUTH_FAILED. A type already in the saved multi-login list gives
     * SDK_3RDPARTY_AUTH_ALREADY_LOGIN.
     */
    void addPartner(Activity activity, LoginProviderType authType, MocaaListener.ApiListener listener) {
        if (currentAuth == null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
        } else if (getConfig().getAllowMultiAuth()) {
            Vector<AuthProvider> vector = getConfig().getMultiLogin(this.activity);
            if (!vector.isEmpty()) {
                Iterator<AuthProvider> it = vector.iterator();
                while (it.hasNext()) {
                    if (it.next().getAuthType() == authType) {
                        listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_ALREADY_LOGIN));
                        return;
                    }
                }
            }
            if (webViewManager != null) {
                webViewManager.remove();
            }

            // remove any pending auth prior to creating a pending.
            releasePendingAuth();

            // The new provider waits in pendingAuth, where overwritePartner, loadPartner or
            // cancelPartner can act on it later.
            pendingAuth = AuthFactory.createAuth(activity, authType);
            RequestFactory.makeAddPartnerRequest(activity, currentAuth, pendingAuth, listener)
                    .request();
        } else {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
        }
    }

    /**
     * Switches to another provider type. No current login, or the same type, fails with empty data
     * strings; no multi-auth check is made here.
     */
    void changePartner(Activity activity, LoginProviderType authType,
            MocaaListener.LoginApiListener listener) {
        if (currentAuth == null
                || currentAuth.getAuthType() == authType) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), "", "");
            return;
        } else {
            if (webViewManager != null) {
                webViewManager.remove();
            }

            // remove any pending auth prior to creating a pending.
            releasePendingAuth();

            pendingAuth = AuthFactory.createAuth(activity, authType);
            RequestFactory.makeChangePartnerRequest(activity, currentAuth, pendingAuth, listener)
                    .request();
        }
    }

    /**
     * Handles a push that launched the activity, without a listener.
     */
    void handleLaunchIntent(Activity activity) {
        handlePushIntent(activity, activity.getIntent(), null);
    }

    /**
     * Handles a push notification intent. A push_id is only removed from the local push manager. A
     * push number, from the intent or else from saved preferences, is reported with an open-log
     * request; then the badge is cleared and any deep link is dispatched.
     */
    void handlePushIntent(Activity activity, Intent intent,
            final MocaaListener.ApiListener listener) {
        String deep_link = "";
        int push_no;
        String push_id;
        int game_account_no;

        Bundle bundle = intent.getBundleExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE");
        // Without the extra bundle, push_no stays 0, so the preferences are read below.
        if (bundle != null) {
            push_no = bundle.getInt("push_no", 0);
            push_id = bundle.getString("push_id", "");
            // Defaults to null, so a bundle without deep_link dispatches none.
            deep_link = bundle.getString("deep_link", null);
            game_account_no = bundle.getInt("game_account_no", 0);
        } else {
            push_no = 0;
            push_id = "";
            game_account_no = 0;
        }

        // A non-empty push_id sends no open log and no deep link.
        if (!push_id.isEmpty()) {
            getLocalPushManager().removeLocalPushId(push_id);
            return;
        } else {
            if (push_no == 0) {
                // fall back to the values saved in the activity preferences
                SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
                push_no = sp.getInt("push_no", 0);
                deep_link = sp.getString("deep_link", null);
                game_account_no = sp.getInt("game_account_no", 0);
                // Nothing saved either; SDK_PUSH_NO_PUSHINFO goes only to a given listener.
                if (push_no == 0) {
                    if (listener != null) {
                        listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NO_PUSHINFO));
                    }
                    return;
                }

                // The saved values are reset at once with commit, so the same push is not logged
                // again on the next launch.
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("push_no", 0);
                editor.putString("deep_link", null);
                editor.putInt("game_account_no", 0);
                editor.commit();
            }

            ApiRequestFactory.makeOpenLogRequest(activity, push_no, listener)
                    .request();

            MocaaUtils.updateBadge(activity, activity.getClass().getName(), 0);

            if (deep_link != null) {
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("deep_link", deep_link);
                // Boxed as an Integer, the type dispatchDeepLink casts to.
                parameters.put("game_account_no", game_account_no);
                dispatchDeepLink(parameters);
            }
        }
    }

    void uploadBinary(Activity activity, String key, String dataBase64,
            MocaaListener.ApiListener listener) {
        UploadBinaryRequestFactory.makeUploadBinaryRequest(activity, key, dataBase64, listener)
                .request();
    }

    void getMe(Activity activity, int type, MocaaListener.ApiListener listener) {
        RequestFactory.makeMeRequest(activity, type, listener).request();
    }

    /**
     * Drops the current login. It optionally resets the saved last login types, releases
     * currentAuth, and resets the account key and number. pendingAuth is left alone.
     */
    void clearLoginState(boolean clearLoginType) {
        if (clearLoginType) {
            config.setLastLoginAuthType(LoginProviderType.NULL);
            config.setLastGPGOriginalLoginAuthType(LoginProviderType.NULL);
        }
        if (currentAuth != null) {
            currentAuth.release();
            currentAuth = null;
        }
        setAccountKey("");
        setGameAccountNo(0);
    }

    /**
     * Restores the active URLs from the saved base set. The JSON text round trip and the clone
     * keep later changes to the active copies out of the holder, apart from the two policy objects
     * that the clone shares.
     */
    public void clearUrls() {
        MocaaLog.logDebug(TAG, "clearUrls");
        try {
            urlJson = new JSONObject(urlHolder.urlJson.toString());
            urlSet = urlHolder.urlSet.clone();
            customUrlArray = new JSONArray(urlHolder.customUrls.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reads the url object and custom_url array from a response into a holder, then copies the
     * holder into the active fields. With isServiceGroupRegion true a fresh holder is used: fields
     * missing from the response become "", and the base set stays as clearUrls will restore it.
     * With false, the response writes into the base set.
     */
    public void updateUrls(JSONObject object, boolean isServiceGroupRegion) {
        MocaaLog.logDebug(TAG, "updateUrls isServiceRegionGroup : " + isServiceGroupRegion);
        UrlHolder holder;
        if (isServiceGroupRegion) {
            holder = new UrlHolder();
        } else {
            if (urlHolder == null) {
                urlHolder = new UrlHolder();
            }
            holder = urlHolder;
        }
        if (object != null) {
            JSONObject urls = object.optJSONObject("url");
            if (urls != null) {
                holder.urlJson = urls;
                holder.urlSet.noticeUrl = urls.optString("notice_url");
                holder.urlSet.eventUrl = urls.optString("event_url");
                holder.urlSet.csUrl = urls.optString("cs_url");
                holder.urlSet.faqUrl = urls.optString("faq_url");
                holder.urlSet.couponUrl = urls.optString("coupon_url");
                holder.urlSet.postUrl = urls.optString("post_url");
                // An empty or missing community_url falls back to the notice URL.
                holder.urlSet.communityUrl = TextUtils.isEmpty(urls.optString("community_url"))
                        ? holder.urlSet.noticeUrl
                        : urls.optString("community_url");
                holder.urlSet.agreementUrl = urls.optString("agreement_url");
                holder.urlSet.mfaUrl = urls.optString("mfa_url");
                holder.urlSet.refundPurchaseUrl = urls.optString("refund_purchase_url");
                holder.urlSet.blockMessageUrl = urls.optString("block_message_url");
                holder.urlSet.inviteUrl = urls.optString("invite_url");
                holder.urlSet.servicePolicy = urls.optJSONObject("service_policy_url");
                holder.urlSet.privacyPolicy = urls.optJSONObject("privacy_policy_url");
                holder.urlSet.languageCode = urls.optString("language_code");
            }
            JSONArray customUrls = object.optJSONArray("custom_url");
            // custom_url replaces the old list only when present.
            if (customUrls != null) {
                holder.customUrls = customUrls;
            }
        }

        try {
            urlJson = new JSONObject(holder.urlJson.toString());
            urlSet = holder.urlSet.clone();
            customUrlArray = new JSONArray(holder.customUrls.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Sends data as an INFO platform log with no listener; any exception is only logged.
     */
    public <T> void writePlatformInfoLog(String category, String subCategory, T data) {
        try {
            MocaaRequestFactory.makePlatformLogRequest(
                    this.activity,
                    data,
                    category,
                    subCategory,
                    "INFO",
                    null
            ).request();
        } catch (Exception e) {
            MocaaLog.logException(TAG, e);
        }
    }

    /**
     * A null ext becomes an empty ext object. logType goes upper case to the server and lower
     * case to OrangeSdkProxy. Any exception, such as a null logType, is only logged.
     */
    public void writePlatformLog(String category, String subCategory, String logType, String event,
            int result, String message, String resultCode, JSONObject ext) {
        try {
            JSONObject extObject = ext != null ? ext : new JSONObject();

            JSONObject platformObject = new JSONObject();
            platformObject.put("os_type", "android");
            platformObject.put("type", event);
            platformObject.put("error", result);
            platformObject.put("desc", message);
            platformObject.put("country", MocaaDevice.getCountryCode());
            platformObject.put("result", resultCode);
            platformObject.put("ext", extObject);

            MocaaRequestFactory.makePlatformLogRequest(
                    this.activity,
                    platformObject.toString(),
                    category,
                    subCategory,
                    logType.toUpperCase(),
                    null
            ).request();

            // The event name joins category, subCategory and the upper-cased event, so auth, login
            // and fail give auth-login-FAIL. The body is the same JSON, indented by two spaces.
            String orangeToken = category + "-" + subCategory + "-" + event.toUpperCase();
            OrangeSdkProxy.recordCustomEvent(
                    orangeToken,
                    platformObject.toString(2),
                    logType.toLowerCase()
            );
        } catch (Exception e) {
            MocaaLog.logException(TAG, e);
        }
    }

    void gameLog(Activity activity, String category, String subCategory, String message, MocaaListener.ApiListener listener) {
        MocaaRequestFactory.makeGameLogRequest(activity, message, category, subCategory, "INFO", listener).request();

    }

    /**
     * Same as the full form with empty option sets.
     */
    public void showWebView(Activity activity, String popupCode, HashMap<String, String> property, MocaaListener.PopupListener listener) {
        showWebView(activity, popupCode, property, new HashSet<String>(), new HashSet<String>(), listener);
    }

    /**
     * Opens the page registered for popupCode. Markers found in its URL are cut out and added to
     * addOption, then removeOption takes options out. #modal launches ModalWebViewActivity;
     * otherwise the page loads in the WebViewManager that initialize created. Example:
     * a#modal#btnclose with removeOption {#btnclose} opens a as a modal with only #modal.
     */
    public void showWebView(Activity activity, String popupCode, HashMap<String, String> property, HashSet<String> addOption, HashSet<String> removeOption, MocaaListener.PopupListener listener) {
        List<String> optionInPath = Arrays.asList("#overlay", "#Fullscreen", "#modal", "#Rate", "#btnclose");

        String path = getUrlByCode(popupCode);
        if (TextUtils.isEmpty(path)) {
            // An unknown code only calls onClosed.
            MocaaLog.logDebug(TAG, "invalid url : " + popupCode);
            listener.onClosed();
            return;
        }

        for (String option : optionInPath) {
            if (path.contains(option)) {
                // The caller's addOption set is changed in place.
                addOption.add(option);
                path = path.replace(option, "");
            }
        }

        for (String option : removeOption) {
            addOption.remove(option);
        }

        HashMap<String, String> showPopupProperty = property;
        if (showPopupProperty == null) {
            showPopupProperty = new HashMap<>();
        }

        // Built from a HashSet, so the order of the options is unspecified.
        List<String> containerInfo = new ArrayList<>(addOption);
        if (addOption.contains("#modal")) {
            openModalWebView(activity, path, showPopupProperty, containerInfo, listener);
        } else {
            webViewManager.init(activity, listener, false);
            webViewManager.loadUrl(path, showPopupProperty, containerInfo);
        }
    }

    /*
     * Sub-classes
     */

    private static class UrlHolder {
        UrlSet urlSet = new UrlSet();
        JSONObject urlJson = new JSONObject();
        JSONArray customUrls = new JSONArray();
    }

    /**
     * Every field defaults to an empty string or an empty JSON object.
     */
    private static class UrlSet implements Cloneable {
        String noticeUrl = "";
        String eventUrl = "";
        String csUrl = "";
        String faqUrl = "";
        String couponUrl = "";
        String postUrl = "";
        String communityUrl = "";
        String agreementUrl = "";
        String mfaUrl = "";
        String refundPurchaseUrl = "";
        String blockMessageUrl = "";
        String inviteUrl = "";

        JSONObject servicePolicy = new JSONObject();
        JSONObject privacyPolicy = new JSONObject();
        String languageCode = "";

        @Override
        public UrlSet clone() {
            UrlSet clone = null;
            try {
                // Shallow copy: the strings are immutable, but the two policy JSONObjects stay
                // shared with the source. UrlSet is Cloneable, so super.clone does not throw here
                // and the result is not null.
                clone = (UrlSet) super.clone();
            } catch (CloneNotSupportedException e) {
                // ignored
            }
            return clone;
        }
    }
}
