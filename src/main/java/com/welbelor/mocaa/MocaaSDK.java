/*
 * Forwards each public call to one MocaaSDKImp that lives as long as the class, so every caller
 * shares its login, config and token state. Most calls draw a request id from nextId and wrap the
 * listener in a callback class named for the method. A few pass the listener on bare and get no
 * id, among them showPopup with an explicit type, handlePushNotification, gameLog, uploadBinary
 * and the listener setters. Calls without a listener, such as lifecycle, attributes and plain
 * achievement updates, draw no id at all. The package-level helpers at the end give the SDK's own
 * screens and requests the policy URLs, web view headers, advertising id and client config.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The static facade the game calls. Each call with a listener gets a fresh request id and a
 * wrapper that logs the result under that id before handing it on.
 */
public class MocaaSDK {
    /**
     * Tag for logResult and for the exceptions logged below.
     */
    private static final String TAG = "MocaaSDK";

    /**
     * Created when the class loads and never replaced, so getSdk hands every caller this same
     * object.
     */
    private static final MocaaSDKImp sdk = new MocaaSDKImp();
    /**
     * Starts at 0, so the first id handed out is 1. The atomic increment keeps ids distinct when
     * calls come from several threads at once, and past Integer.MAX_VALUE it wraps to negative
     * numbers.
     */
    private static final AtomicInteger requestIds = new AtomicInteger();

    /**
     * Public so SDK classes can reach the shared instance, as LoadPartnerTask and LoginRequest do
     * through MocaaSDK.getSdk().
     */
    public static MocaaSDKImp getSdk() {
        return sdk;
    }

    /**
     * Each call yields the next id; for example, a first initialize gets 1 and a following login
     * gets 2.
     */
    private static int nextId() {
        return requestIds.incrementAndGet();
    }

    /**
     * Prefixes the message with its id, so id 7 and "Success" log as "[7] Success" and lines from
     * one call can be matched up.
     */
    static void logResult(int requestId, String message) {
        MocaaLog.logDebug(TAG, "[" + requestId + "] " + message);
    }

    // initialize and lifecycle

    public static void initialize(Activity activity, Bundle extraParams, MocaaListener.InitializeListener listener) {
        // OrangeSdkProxy is set up with the activity before the SDK's own initialization starts.
        OrangeSdkProxy.init(activity);
        sdk.initialize(activity, extraParams, new InitializeCallback(nextId(), listener));
    }

    /**
     * The lifecycle methods pass straight through with no request id or wrapper.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        sdk.onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onStart(Activity activity) {
        sdk.onStart(activity);
    }

    public static void onStop(Activity activity) {
        sdk.onStop(activity);
    }

    public static void onResume(Activity activity) {
        sdk.onResume(activity);
    }

    public static void onPause(Activity activity) {
        sdk.onPause(activity);
    }

    public static void release(Activity activity) {
        sdk.release(activity);
    }

    public static boolean isInitialized() {
        return sdk.isInitialized();
    }

    /**
     * The current account number is also what logout, disconnect, getAccountInfo and
     * updatePushDevice send when the caller gives none.
     */
    public static int getGameAccountNo() {
        return sdk.getGameAccountNo();
    }

    public static String getPlayerId() {
        return sdk.getPlayerId();
    }

    public static String getSessionId() {
        return sdk.getSessionId();
    }

    // login, logout and partners

    public static void login(Activity activity, LoginProviderType type, MocaaListener.LoginApiListener listener) {
        sdk.login(activity, type, new LoginCallback(nextId(), listener));
    }

    /**
     * Without a provider type this calls checkLogin instead of login, with its own wrapper class.
     */
    public static void login(Activity activity, MocaaListener.LoginApiListener listener) {
        sdk.checkLogin(activity, new LoginApiCallback(nextId(), listener));
    }

    public static void persistLogin(Activity activity, LoginProviderType type, MocaaListener.LoginApiListener listener) {
        // The typed form wraps the listener in PersistLoginCallback; the untyped form below
        // resolves a type and calls this one.
        sdk.loginPersist(activity, type, new PersistLoginCallback(nextId(), listener));
    }

    public static void persistLogin(Activity activity, MocaaListener.LoginApiListener listener) {
        // The current auth's type is preferred; with no current auth, the type saved at the last
        // login is used, and the call goes on through the typed overload.
        AuthProvider auth = sdk.getCurrentAuth();
        persistLogin(activity, auth != null ? auth.getAuthType() : sdk.getConfig().getLastLoginAuthType(), listener);
    }

    public static void logout(Activity activity, MocaaListener.LogoutListener listener) {
        // Logs out the account that is current at call time.
        sdk.logout(activity, sdk.getGameAccountNo(), new LogoutCallback(nextId(), listener));
    }

    public static void logout(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        // Takes an explicit account number and reports through a plain ApiListener.
        sdk.logout(activity, gameAccountNo, new LogoutSessionCallback(nextId(), listener));
    }

    public static void logout(Activity activity, LoginProviderType type, MocaaListener.ApiListener listener) {
        // Logs out the current account through one provider type via logoutWithType.
        sdk.logoutWithType(activity, sdk.getGameAccountNo(), type, new LogoutWebCallback(nextId(), listener));
    }

    public static void disconnect(Activity activity, MocaaListener.DisconnectListener listener) {
        // Disconnects the account number that is current at call time.
        sdk.disconnect(activity, sdk.getGameAccountNo(), new DisconnectCallback(nextId(), listener));
    }

    public static void addPartner(Activity activity, LoginProviderType type, MocaaListener.ApiListener listener) {
        // The typed addPartner and the name form use different wrapper classes.
        sdk.addPartner(activity, type, new AddPartnerCallback(nextId(), listener));
    }

    public static void addPartner(Activity activity, String typeName, MocaaListener.ApiListener listener) {
        // LoginProviderType.valueOf throws for a null or unknown name before the SDK is called, so
        // the listener never runs; matching is case-sensitive.
        sdk.addPartner(activity, LoginProviderType.valueOf(typeName), new AddPartnerRetryCallback(nextId(), listener));
    }

    public static void changePartner(Activity activity, LoginProviderType type, MocaaListener.LoginApiListener listener) {
        sdk.changePartner(activity, type, new ChangePartnerCallback(nextId(), listener));
    }

    public static void changePartner(Activity activity, String typeName, MocaaListener.LoginApiListener listener) {
        // Same name lookup and throws as the string addPartner, but with a login listener and a
        // different wrapper class than the typed changePartner.
        sdk.changePartner(activity, LoginProviderType.valueOf(typeName), new ChangePartnerLoginCallback(nextId(), listener));
    }

    public static void cancelPartner(Activity activity, MocaaListener.CancelPartnerListener listener) {
        sdk.cancelPartner(activity, new CancelPartnerCallback(nextId(), listener));
    }

    public static void loadPartner(Activity activity, int gameAccountNo, MocaaListener.LoadPartnerListener listener) {
        sdk.loadPartner(activity, gameAccountNo, new LoadPartnerCallback(nextId(), listener));
    }

    public static void overwritePartner(Activity activity, MocaaListener.ApiListener listener) {
        sdk.overwritePartner(activity, new OverwritePartnerCallback(nextId(), listener));
    }

    public static void getAddedPartners(Activity activity, MocaaListener.ApiListener listener) {
        sdk.getAddedPartners(activity, new GetAddedPartnersCallback(nextId(), listener));
    }

    public static void getAccountInfo(Activity activity, MocaaListener.ApiListener listener) {
        // Account info is fetched through getMe for the current account number.
        sdk.getMe(activity, sdk.getGameAccountNo(), new GetAccountInfoCallback(nextId(), listener));
    }

    public static void checkMaintenance(Activity activity, MocaaListener.CheckMaintenanceListener listener) {
        sdk.checkMaintenance(activity, new CheckMaintenanceCallback(nextId(), listener));
    }

    public static void showMFA(Activity activity, MocaaListener.MFAListener listener) {
        // showMFA opens through showMfa, while checkMFA calls requestMfa.
        sdk.showMfa(activity, new ShowMfaCallback(nextId(), listener));
    }

    public static void checkMFA(Activity activity, MocaaListener.ApiListener listener) {
        sdk.requestMfa(activity, new CheckMfaCallback(nextId(), listener));
    }

    public static void showCaptcha(Activity activity, HashMap<String, String> properties, MocaaListener.AMSListener listener) {
        // The captcha goes through ensureAmsAndRun with the caller's properties.
        sdk.ensureAmsAndRun(activity, properties, new ShowCaptchaCallback(nextId(), listener));
    }

    // push

    public static void registDevice(Activity activity, MocaaListener.ApiListener listener) {
        // Unlike updatePushDevice, registDevice passes no account number or key of its own.
        sdk.registDevice(activity, new RegistDeviceApiCallback(nextId(), listener));
    }

    public static void updatePushDevice(Activity activity, MocaaListener.ApiListener listener) {
        // Both the current account number and the account key are read at call time.
        sdk.updateDevice(activity, sdk.getGameAccountNo(), sdk.getAccountKey(), new UpdatePushDeviceCallback(nextId(), listener));
    }

    public static void deleteDevice(Activity activity, MocaaListener.ApiListener listener) {
        sdk.deleteDevice(activity, new DeleteDeviceCallback(nextId(), listener));
    }

    public static void registTag(Activity activity, String tagKey, MocaaListener.ApiListener listener) {
        sdk.registTag(activity, tagKey, new RegistTagCallback(nextId(), listener));
    }

    public static void deleteTag(Activity activity, String tagKey, MocaaListener.ApiListener listener) {
        sdk.deleteTag(activity, tagKey, new DeleteTagCallback(nextId(), listener));
    }

    public static void setPushNotification(Activity activity, boolean pushAllowed, boolean gamePushAllowed,
            boolean nightPushAllowed, boolean customPushAllowed, MocaaListener.ApiListener listener) {
        // The four push flags are passed in the same order they are given.
        sdk.setPushNotification(activity, pushAllowed, gamePushAllowed, nightPushAllowed, customPushAllowed,
                new SetPushNotificationCallback(nextId(), listener));
    }

    public static void getPushNotification(Activity activity, String pushId, MocaaListener.ApiListener listener) {
        sdk.getPushNotification(activity, pushId, new GetPushNotificationCallback(nextId(), listener));
    }

    public static void updatePushNotification(Activity activity, String identityKey, MocaaListener.ApiListener listener) {
        // Unlike the other wrappers here, this one also receives identityKey.
        sdk.updatePushNotification(activity, identityKey, new UpdatePushNotificationCallback(nextId(), identityKey, listener));
    }

    public static void setLocalPushNotification(Activity activity, String pushId, String title, String message,
            int delaySeconds, String soundName, MocaaListener.ApiListener listener) {
        // delaySeconds goes on unchanged; no range is checked here.
        sdk.scheduleLocalPush(activity, pushId, title, message, delaySeconds, soundName,
                new SetLocalPushNotificationCallback(nextId(), listener));
    }

    public static void cancelLocalPushNotification(Activity activity, String pushId, MocaaListener.ApiListener listener) {
        sdk.cancelLocalPush(activity, pushId, new CancelLocalPushNotificationCallback(nextId(), listener));
    }

    public static void localPushIDList(Activity activity, MocaaListener.ApiListener listener) {
        sdk.listLocalPushIds(activity, new LocalPushIdListCallback(nextId(), listener));
    }

    public static void localPushList(Activity activity, MocaaListener.ApiListener listener) {
        sdk.listLocalPush(activity, new LocalPushListCallback(nextId(), listener));
    }

    public static void handlePushNotification(Activity activity, Intent intent, MocaaListener.ApiListener listener) {
        // The listener goes on bare, with no id or wrapper.
        sdk.handlePushIntent(activity, intent, listener);
    }

    public static void setPushWakeUpDuration(int durationTime) {
        sdk.setPushWakeUpDuration(durationTime);
    }

    // store

    public static void initStore(Activity activity, String storeType, MocaaListener.InitStoreListener listener) {
        sdk.initStore(activity, storeType, new InitStoreCallback(nextId(), listener));
    }

    public static void purchase(Activity activity, String productId, String worldId, String characterId,
            String developerPayload, MocaaListener.PurchaseListener listener) {
        // The product, world, character and payload strings go on unchanged with a wrapped
        // listener.
        sdk.purchase(activity, productId, worldId, characterId, developerPayload, new PurchaseCallback(nextId(), listener));
    }

    public static void restorePurchase(Activity activity, MocaaListener.RestorePurchaseListener listener) {
        sdk.restorePurchases(activity, new RestorePurchaseCallback(nextId(), listener));
    }

    public static void forceConsumeAllProducts(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener) {
        sdk.forceConsumeItems(activity, new ForceConsumeAllProductCallback(nextId(), listener));
    }

    public static void refundPurchaseProduct(Activity activity, String productId, String transactionId,
            MocaaListener.PurchaseListener listener) {
        sdk.refundPurchase(activity, productId, transactionId, new RefundPurchaseProductCallback(nextId(), listener));
    }

    public static void getRefundProducts(Activity activity, MocaaListener.ApiListener listener) {
        // getRefundProducts maps to getRefundList.
        sdk.getRefundList(activity, new GetRefundProductsCallback(nextId(), listener));
    }

    public static void releaseRefundBlock(Activity activity, MocaaListener.ApiListener listener) {
        sdk.releaseRefundBlock(activity, new ReleaseRefundBlockCallback(nextId(), listener));
    }

    // Play Games

    public static void connectPlayGameService(Activity activity, MocaaListener.ApiListener listener) {
        // Play Games connect and disconnect map to signInPgs and signOutPgs.
        sdk.signInPgs(activity, new ConnectPlayGameServiceCallback(nextId(), listener));
    }

    public static void disconnectPlayGameService(Activity activity, MocaaListener.ApiListener listener) {
        sdk.signOutPgs(activity, new DisconnectPlayGameServiceCallback(nextId(), listener));
    }

    public static boolean isConnectedPlayGameService() {
        return sdk.isPgsConnected();
    }

    /**
     * Achievement and leaderboard calls come in pairs: without a listener they go to the plain
     * method, and with one they go to its Async counterpart, which gets a wrapped listener.
     */
    public static void unlockAchievement(String achievementId) {
        sdk.unlockAchievement(achievementId);
    }

    public static void unlockAchievement(String achievementId, MocaaListener.ApiListener listener) {
        sdk.unlockAchievementAsync(achievementId, new UnlockAchievementCallback(nextId(), listener));
    }

    /**
     * numSteps goes on unchanged and is not range-checked here.
     */
    public static void incrementAchievement(String achievementId, int numSteps) {
        sdk.incrementAchievement(achievementId, numSteps);
    }

    public static void incrementAchievement(String achievementId, int numSteps, MocaaListener.ApiListener listener) {
        sdk.incrementAchievementAsync(achievementId, numSteps, new IncrementAchievementCallback(nextId(), listener));
    }

    public static void setAchievement(String achievementId, int numSteps) {
        sdk.setAchievementSteps(achievementId, numSteps);
    }

    public static void setAchievement(String achievementId, int numSteps, MocaaListener.ApiListener listener) {
        sdk.setAchievementStepsAsync(achievementId, numSteps, new SetAchievementCallback(nextId(), listener));
    }

    public static void loadAchievements(Activity activity, MocaaListener.LoadAchievementsListener listener) {
        sdk.loadAchievements(activity, new LoadAchievementsCallback(nextId(), listener));
    }

    /**
     * Without a listener the list opens through showAchievementList; with one, showAchievements is
     * used.
     */
    public static void displayAchievements(Activity activity) {
        sdk.showAchievementList(activity);
    }

    public static void displayAchievements(Activity activity, MocaaListener.ApiListener listener) {
        sdk.showAchievements(activity, new DisplayAchievementsCallback(nextId(), listener));
    }

    /**
     * Without a listener showDefaultLeaderboard is used; with one, showLeaderboard.
     */
    public static void displayLeaderboard(Activity activity, String leaderboardId) {
        sdk.showDefaultLeaderboard(activity, leaderboardId);
    }

    public static void displayLeaderboard(Activity activity, String leaderboardId, MocaaListener.ApiListener listener) {
        sdk.showLeaderboard(activity, leaderboardId, new DisplayLeaderboardCallback(nextId(), listener));
    }

    /**
     * The score is a long and goes on unchanged.
     */
    public static void submitLeaderboardScore(String leaderboardId, long score) {
        sdk.submitScore(leaderboardId, score);
    }

    public static void submitLeaderboardScore(String leaderboardId, long score, MocaaListener.ApiListener listener) {
        sdk.submitScoreAsync(leaderboardId, score, new SubmitLeaderboardScoreCallback(nextId(), listener));
    }

    public static void captureVideos(Activity activity, MocaaListener.ApiListener listener) {
        sdk.showVideos(activity, new CaptureVideosCallback(nextId(), listener));
    }

    // Facebook

    public static void getFBGraphRequest(Activity activity, String graphPath, MocaaListener.ApiListener listener) {
        // graphPath goes to requestFacebookGraph as given.
        sdk.requestFacebookGraph(activity, graphPath, new GetFbGraphRequestCallback(nextId(), listener));
    }

    public static void showFBGameRequestDialog(Activity activity, String title, String message, int filtersType,
            MocaaListener.ApiListener listener) {
        sdk.showGameRequest(activity, title, message, filtersType, new ShowFbGameRequestDialogCallback(nextId(), listener));
    }

    // pop-ups and web views

    public static void showPopup(PopupType popupType, Activity activity, HashMap<String, String> properties,
            MocaaListener.PopupListener listener) {
        // This general form passes the caller's listener bare and draws no id, unlike the named
        // pop-ups below.
        sdk.showPopup(popupType, activity, properties, listener);
    }

    public static void showNotice(Activity activity, MocaaListener.PopupListener listener) {
        // Named pop-ups pass null properties and their own wrapper class.
        sdk.showPopup(PopupType.NOTICE, activity, null, new ShowNoticeCallback(nextId(), listener));
    }

    public static void showEvent(Activity activity, MocaaListener.PopupListener listener) {
        sdk.showPopup(PopupType.EVENT, activity, null, new ShowEventCallback(nextId(), listener));
    }

    public static void showEventWithOpenOptions(Activity activity, boolean useDoNotOpenAgain, boolean useDoNotOpenToday,
            MocaaListener.PopupListener listener) {
        // The two open-option flags go through showPopupOfType, still with null properties.
        sdk.showPopupOfType(PopupType.EVENT, activity, useDoNotOpenAgain, useDoNotOpenToday, null,
                new ShowEventWithOpenOptionsCallback(nextId(), listener));
    }

    public static void showCS(Activity activity, MocaaListener.PopupListener listener) {
        sdk.showPopup(PopupType.CS, activity, null, new ShowCsCallback(nextId(), listener));
    }

    public static void showCS(Activity activity, HashMap<String, String> properties, MocaaListener.PopupListener listener) {
        // With properties, the CS pop-up uses a different wrapper class, ShowCsClosedCallback,
        // than the plain call.
        sdk.showPopup(PopupType.CS, activity, properties, new ShowCsClosedCallback(nextId(), listener));
    }

    public static void showPostBox(Activity activity, MocaaListener.PopupListener listener) {
        sdk.showPopup(PopupType.POSTBOX, activity, null, new ShowPostBoxCallback(nextId(), listener));
    }

    public static void showCommunity(Activity activity, HashMap<String, String> properties, MocaaListener.PopupListener listener) {
        sdk.showPopup(PopupType.COMMUNITY, activity, properties, new ShowCommunityCallback(nextId(), listener));
    }

    public static void showOverlayCommunity(Activity activity, HashMap<String, String> properties,
            MocaaListener.PopupListener listener) {
        sdk.showPopup(PopupType.OVERLAY_COMMUNITY, activity, properties, new ShowOverlayCommunityCallback(nextId(), listener));
    }

    public static void showBanner(Activity activity, MocaaListener.PopupListener listener) {
        // Banners go through showBanners rather than showPopup.
        sdk.showBanners(activity, new ShowBannerCallback(nextId(), listener));
    }

    public static void showCoupon(Activity activity, int couponNonce, MocaaListener.CouponListener listener) {
        // Without properties the coupon opens with null, and the two overloads use different
        // wrappers.
        sdk.openCoupon(activity, couponNonce, null, new ShowCouponCallback(nextId(), listener));
    }

    public static void showCoupon(Activity activity, int couponNonce, HashMap<String, String> properties,
            MocaaListener.CouponListener listener) {
        sdk.openCoupon(activity, couponNonce, properties, new ShowCouponResultCallback(nextId(), listener));
    }

    public static void showWebView(Activity activity, String popupCode, HashMap<String, String> property,
            MocaaListener.PopupListener listener) {
        sdk.showWebView(activity, popupCode, property, new ShowWebViewCallback(nextId(), listener));
    }

    public static void showWebView(Activity activity, String popupCode, HashMap<String, String> property,
            MocaaListener.PopupBillingResultListener listener) {
        // ThirdPartyBillingProvider calls this from the purchase's worker thread; the web view is built on the UI thread
        int id = nextId();
        activity.runOnUiThread(() -> sdk.showWebView(activity, popupCode, property, new ShowWebViewBillingCallback(id, listener)));
    }

    public static void setWebViewOpacityListener(Activity activity, MocaaListener.WebViewOpacityChangeListener listener) {
        // The opacity listener is passed on bare, with no id.
        sdk.setWebViewOpacityListener(activity, listener);
    }

    public static boolean dismissWebView() {
        return sdk.tryDismissWebView();
    }

    public static void setDeepLinkListener(Activity activity, MocaaListener.DeepLinkListener listener) {
        // Passed on bare, with no id, like the opacity listener.
        sdk.setDeepLinkListener(activity, listener);
    }

    public static void notifyDeepLink(Map<String, Object> params) {
        // Deep link parameters go to dispatchDeepLink with no activity.
        sdk.dispatchDeepLink(params);
    }

    public static void requestPermission(Activity activity, String permissionKey, MocaaListener.ApiListener listener) {
        // permissionKey goes on unchanged with a wrapped listener.
        sdk.requestPermission(activity, permissionKey, new RequestPermissionCallback(nextId(), listener));
    }

    // logs, upload, APM

    public static void gameLog(Activity activity, String category, String subCategory, String message,
            MocaaListener.ApiListener listener) {
        // Game logs and binary uploads pass the listener bare, with no request id.
        sdk.gameLog(activity, category, subCategory, message, listener);
    }

    public static void uploadBinary(Activity activity, String key, String dataBase64, MocaaListener.ApiListener listener) {
        sdk.uploadBinary(activity, key, dataBase64, listener);
    }

    public static void writePlatformLogByBannerInfo(Activity activity, int bannerId, String bannerCode, String event,
            JSONObject ext) {
        try {
            // A given ext object is changed in place: banner_id and banner_code are added to it,
            // replacing any keys with those names.
            JSONObject json = ext != null ? ext : new JSONObject();
            json.put("banner_id", bannerId);
            json.put("banner_code", bannerCode);
            // The first three strings are fixed for every banner log; only the event and the JSON
            // vary.
            sdk.writePlatformLog("CONTENTS", "BANNER", "INFO", event, 0, "", "", json);
        } catch (JSONException e) {
            // On a failed put the exception is logged and no platform log is written.
            MocaaLog.logException(TAG, e);
        }
    }

    /**
     * Attribute, custom event, transaction and username calls go straight through with no
     * listener.
     */
    public static void setAttribute(String key, String value) {
        sdk.setAttribute(key, value);
    }

    public static void removeAttribute(String key) {
        sdk.removeAttribute(key);
    }

    public static void recordCustomEvent(String category, String name, String value) {
        sdk.recordCustomEvent(category, name, value);
    }

    public static void startTransaction(String transactionId, String name) {
        sdk.startTransaction(transactionId, name);
    }

    public static void finishTransaction(String transactionId) {
        sdk.finishTransaction(transactionId);
    }

    /**
     * A child transaction is named by both its own id and its parent's id.
     */
    public static void startChildTransaction(String transactionId, String parentId, String name) {
        sdk.startChildTransaction(transactionId, parentId, name);
    }

    public static void finishChildTransaction(String transactionId, String parentId) {
        sdk.finishChildTransaction(transactionId, parentId);
    }

    public static void setUsername(String username) {
        sdk.setUsername(username);
    }

    // what the SDK's own screens and requests read

    static JSONObject getPolicyUrl(String languageCode) {
        return sdk.getPolicies(languageCode);
    }

    /**
     * A new map is built on each call, so the token is the one held at that moment and callers may
     * change the map freely.
     */
    public static Map<String, String> getWebViewHeader() {
        Map<String, String> headers = new HashMap<>();
        // The token is read from the token manager when the map is built; an expired token is not
        // refreshed here.
        headers.put("Authorization", "Bearer " + sdk.getTokenManager().getAccessToken());
        headers.put("UUID", MocaaDevice.getCachedUUID());
        return headers;
    }

    /**
     * The advertising id is read from MocaaDevice on each call.
     */
    static String getADID() {
        return MocaaDevice.getAdvertisingId();
    }

    /**
     * Copies the config's client bundle into a new JSON object, one key at a time.
     */
    static JSONObject getClientConfig() {
        JSONObject json = new JSONObject();
        MocaaConfig config = sdk.getConfig();
        // Before a config exists, the result is an empty object rather than null.
        if (config == null) {
            return json;
        }
        // Each bundle entry becomes one top-level JSON key with the same name.
        Bundle bundle = config.getClientConfig();
        for (String key : bundle.keySet()) {
            try {
                // JSONObject.wrap turns arrays, collections and maps into JSON. A value it cannot
                // convert comes back null, and putting null removes the key, so such keys are left
                // out.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                // A value that put rejects, such as a non-finite number, is logged and skipped,
                // and the loop goes on with the next key.
                MocaaLog.logException(TAG, e);
            }
        }
        return json;
    }
}
