/*
 * Signs the user in with OAuth authorization codes against the account server and keeps the access
 * token, refresh token and expiry time in private SharedPreferences. login tries three things in
 * order: a stored access token that has not expired, which goes straight to fetchUserInfo; then a
 * stored refresh token, which goes to refreshAccessToken; and only then a browser sign-in through
 * custom tabs or the in-app browser. The browser result comes back through onActivityResult, which
 * checks the code and state before calling exchangeCodeForToken. Every successful token path ends
 * in fetchUserInfo, which reports to the listener saved by login. initialize must run first
 * because it sets the token store, server mode and redirect URI.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.ui.InAppBrowserActivity;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAuthProvider extends AuthProvider {

    /**
     * Holds the Intent given to CustomTabsActivity.setParentIntent during a custom-tabs login.
     * onActivityResult reads the code and state from it when the returned data does not pass the
     * check.
     */
    private Intent pendingIntent = null;
    /**
     * Set by every buildAuthorizeUrl call. A returned code is accepted only when its state equals
     * this value, so while it is null every code is rejected.
     */
    private String state = null;
    /**
     * Reset to false by login and set to true after the first 401 from the profile call, so one
     * login triggers at most one refresh from fetchUserInfo.
     */
    private boolean refreshed;
    /**
     * Receives every login outcome, including results that arrive later from HTTP callbacks. Set
     * by login and cleared to null by clearTokens.
     */
    private MocaaListener.LoginResultListener loginListener;
    /**
     * Empty until initialize sets it. The same value must appear in the authorize URL and in the
     * code exchange.
     */
    private String redirectUri = "";
    private final String clientId;
    private final String clientSecret;
    private final String callbackUrl;
    /**
     * Read from the SDK config in initialize; buildServerUrl uses it to pick the host prefix.
     */
    private String serverMode;
    private SharedPreferences tokenStore;

    AccountAuthProvider(String clientId, String clientSecret, String callbackUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.callbackUrl = callbackUrl;
    }

    /**
     * Returns 0 when no expiry has been stored, and getAccessToken passes that to the same expiry
     * check as a real time.
     */
    private long getExpireAt() {
        return tokenStore.getLong("EXPIRE_AT", 0);
    }

    /**
     * Returns an empty string when nothing is stored, which login treats as having no refresh
     * token.
     */
    private String getRefreshToken() {
        return tokenStore.getString("REFRESH_TOKEN", "");
    }

    private String getClientId() {
        return this.clientId;
    }

    private String getClientSecret() {
        return this.clientSecret;
    }

    /**
     * Each call makes a new state, so only the code from the most recent browser sign-in can pass
     * the check in onActivityResult. The %s in the template is filled by buildServerUrl, and the
     * parameters are joined by UrlQueryBuilder.getQueryParameter.
     */
    private String buildAuthorizeUrl() {
        final String client_id = getClientId();
        state = this.generateState();
        final String scope = "email nickname";
        final String response_type = "code";

        Map<String, String> map = new HashMap<>();
        map.put("client_id", client_id);
        map.put("state", state);
        map.put("scope", scope);
        map.put("redirect_uri", this.redirectUri);
        map.put("response_type", response_type);

        String url = "https://%sapis.publisher.example/OAuth/Authorize";

        String getUrl = buildServerUrl(url);

        String query = UrlQueryBuilder.getQueryParameter(map);

        return String.format("%s?%s", getUrl, query);
    }

    /**
     * Erases every key in the token store, not just the three token keys, then clears the cached
     * user info and the listener. The null check lets it run even before initialize has set the
     * store.
     */
    private void clearTokens() {
        if (null != tokenStore) {
            SharedPreferences.Editor editor = tokenStore.edit();

            editor.clear();
            // commit writes synchronously, so a login that starts right after this sees the store
            // already empty.
            editor.commit();
        }
        clearUserInfo();
        this.loginListener = null;
    }

    /**
     * Keeps the access token and expiry. With no refresh token, the next login goes to the browser
     * once the access token is empty or expired.
     */
    private void removeRefreshToken() {
        SharedPreferences.Editor editor = tokenStore.edit();
        editor.remove("REFRESH_TOKEN");
        editor.commit();
        MocaaLog.logDebug(TAG, "remove refreshToken");
    }

    /**
     * Behaves the same as logout: it clears the tokens and the account cookies, then reports
     * success without making any server call.
     */
    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener resultListener) {
        clearTokens();
        clearCookies(activity);
        resultListener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public String getPartnerCode() {
        return "PTN001";
    }

    @Override
    public String getToken(Context context) {
        // Gives an empty string when no token is stored or the stored token has expired.
        return this.getAccessToken() + "";
    }

    @Override
    public void initialize(Activity activity) {
        // MODE_PRIVATE limits the stored tokens to this app.
        tokenStore = activity.getSharedPreferences("co.kr.welbelor.tokenstore", Context.MODE_PRIVATE);

        if (tokenStore == null) {
            throw new RuntimeException("Can't load Preferences Name:co.kr.welbelor.tokenstore");
        }

        setAuthType(LoginProviderType.WELBELOR);

        serverMode = MocaaSDK.getSdk().getConfig().getServerMode();

        if(MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()) {
            redirectUri = "com.welbelor.mocaa.customtabs://mocaa";
        }else {
            redirectUri = activity.getPackageName() + "://mocaa";
        }
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener resultListener) {
        // Stored because the result arrives later, from an HTTP callback or from onActivityResult.
        this.loginListener = resultListener;
        refreshed = false;
        String accessToken = getAccessToken();

        // A non-empty value here has already passed the expiry check in getAccessToken.
        if (!TextUtils.isEmpty(accessToken)) {
            fetchUserInfo(activity);
        } else {
            String refreshToken = getRefreshToken();
            if (TextUtils.isEmpty(refreshToken)) {
                if(MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()) {
                    startCustomTabsLogin(activity);
                }else {
                    startInAppBrowserLogin(activity);
                }
            } else {
                // If the refresh is refused with 401, refreshAccessToken starts the browser login
                // itself.
                refreshAccessToken(activity);
            }
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener resultListener) {
        clearTokens();
        clearCookies(activity);
        resultListener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void updateStatus(Activity activity) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 8797 is the request code that both browser launchers pass to startActivityForResult.
        if (8797 == requestCode) {
            String authorizationCode = "";
            // -1 is Activity.RESULT_OK; the returned data is read only in that case.
            if (-1 == resultCode) {
                authorizationCode = data.getStringExtra("code");
                // Needs a non-empty code and a state equal to the one sent in the authorize URL.
                if (!TextUtils.isEmpty(authorizationCode) && state != null && state.equals(data.getStringExtra("state"))) {
                    exchangeCodeForToken(activity, authorizationCode);
                    return;
                }
            }

            // In the custom-tabs flow the code comes back in the parent intent rather than in
            // data, so the same code and state rule is applied to it here.
            if (pendingIntent != null && pendingIntent.hasExtra("code")) {
                authorizationCode = pendingIntent.getStringExtra("code");

                if (!TextUtils.isEmpty(authorizationCode) && state != null && state.equals(pendingIntent.getStringExtra("state"))) {
                    exchangeCodeForToken(activity, authorizationCode);
                    return;
                }
            }

            // Reached on cancel, on a missing code, or when the state does not match.
            loginListener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
        }
    }

    /**
     * Returns an empty string both when no token is stored and when UrlQueryBuilder.isExpired says
     * the stored EXPIRE_AT has passed.
     */
    private String getAccessToken() {
        String accessToken = tokenStore.getString("ACCESS_TOKEN", "");
        if (TextUtils.isEmpty(accessToken)) {
            return "";
        }

        long expireAt = this.getExpireAt();

        if (UrlQueryBuilder.isExpired(expireAt)) {
            return "";
        }

        return accessToken;
    }

    private void startInAppBrowserLogin(Activity activity) {
        String url = this.buildAuthorizeUrl();
        Intent intent = new Intent(activity, InAppBrowserActivity.class);
        // These extras set up InAppBrowserActivity to show only the top frame, with every other
        // optional frame and button turned off.
        intent.putExtra("kKEY_ACTIVITY_TYPE", 1);
        intent.putExtra("kKEY_URL", url);
        intent.putExtra("kKEY_USE_TOP_FRAME", true);
        intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
        intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        // setPackage keeps the intent inside this app.
        intent.setPackage(activity.getPackageName());
        activity.startActivityForResult(intent, 8797);
    }

    private void startCustomTabsLogin(Activity activity) {
        String url = this.buildAuthorizeUrl();

        Intent customTabIntent = new Intent(activity, CustomTabsActivity.class);
        customTabIntent.putExtra("kKEY_URL", url);
        customTabIntent.setPackage(activity.getPackageName());

        // A fresh empty intent is made for each attempt, so a code left over from an earlier
        // attempt is not read again.
        pendingIntent = new Intent();
        CustomTabsActivity.setParentIntent(pendingIntent);
        activity.startActivityForResult(customTabIntent, 8797);
    }

    /**
     * 130 random bits written in base 32 give a non-negative value of at most 26 characters, using
     * only digits and lowercase letters. URL-encoding leaves such a string unchanged; the catch is
     * there because URLEncoder.encode declares a checked exception.
     */
    private String generateState() {
        java.security.SecureRandom random = new java.security.SecureRandom();
        String state = new BigInteger(130, random).toString(32);
        try {
            state = URLEncoder.encode(state, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return state;
    }

    /**
     * Copies account_no, email and nickname into the base class's user fields before reporting
     * success. A 200 reply that contains an "error" field is reported as 100201. A 401 triggers
     * one refresh, guarded by refreshed; any other status is reported as 100105 with the status
     * code in the message.
     */
    private void fetchUserInfo(final Activity activity) {
        String accessToken = this.getAccessToken();

        String url = "https://%saccount.publisher.example/Account/GetInfo";
        url = buildServerUrl(url);

        try {

            HttpURLConnection connection = ConnectionFactory.createConnectionForOAuthApi(url, accessToken);

            HttpRequestExecutor executor = new HttpRequestExecutor();
            executor.setIgoreBodyCrypto(true);

            final String payload = "";
            executor.request(connection, payload, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception exception) {
                    if (HttpsURLConnection.HTTP_OK == responseCode) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String userId = jsonObject.optString("account_no");
                            String email = jsonObject.optString("email");
                            String displayName = jsonObject.optString("nickname", "");
                            String errorString = jsonObject.optString("error");

                            if (!TextUtils.isEmpty(errorString)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(100201, errorString), null, null, null);
                            } else {
                                setUserId(userId);
                                setEmail(email);
                                setDisplayName(displayName);
                                loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                            }

                        } catch (JSONException ex) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(100104, ex), null, null, null);
                        }

                    } else if (HttpsURLConnection.HTTP_UNAUTHORIZED == responseCode && !refreshed) {
                        refreshed = true;
                        refreshAccessToken(activity);
                    } else {
                        loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(responseCode)), null, null, null);
                    }
                }
            });

        } catch (Exception ex) {
            // Covers exceptions thrown while building or starting the request; failures inside the
            // callback are reported there instead.
            loginListener.onResult(MocaaAuthResult.resultFromError(100103, ex), null, null, null);
        }
    }

    /**
     * UrlQueryBuilder.calcExpireAtTime turns the relative expires_in into an absolute time that
     * getAccessToken can compare against later. All three keys are saved in one commit.
     */
    private void saveTokens(String accessToken, String refreshToken, long expiresIn) {
        long expiredAt = UrlQueryBuilder.calcExpireAtTime(expiresIn);
        SharedPreferences.Editor editor = tokenStore.edit();
        editor.putString("ACCESS_TOKEN", accessToken);
        editor.putString("REFRESH_TOKEN", refreshToken);
        editor.putLong("EXPIRE_AT", expiredAt);
        editor.commit();
    }

    /**
     * The same domain is cleared in four spellings, with and without a leading dot and a scheme,
     * so cookies stored under any of those forms are removed.
     */
    private void clearCookies(Context context) {
        MocaaUtils.clearCookieWithDomain(context, "publisher.example");
        MocaaUtils.clearCookieWithDomain(context, ".publisher.example");
        MocaaUtils.clearCookieWithDomain(context, "https://publisher.example");
        MocaaUtils.clearCookieWithDomain(context, "https://.publisher.example");
    }

    /**
     * Posts the code as form data, with the same redirect URI that was sent in the authorize URL.
     * A 200 reply without "error" stores the tokens and moves on to fetchUserInfo, which sends the
     * final result to the listener.
     */
    private void exchangeCodeForToken(final Activity activity, String authorizationCode) {
        String clientId = this.getClientId();
        String clientSecret = this.getClientSecret();
        String grantType = "authorization_code";

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("client_id", clientId);
        postParams.put("client_secret", clientSecret);
        postParams.put("redirect_uri", this.redirectUri);
        postParams.put("code", authorizationCode);
        postParams.put("grant_type", grantType);

        String payload = ConnectionFactory.createUrlEncodeFormData(postParams);

        String url = "https://%sapis.publisher.example/OAuth/Token";
        url = buildServerUrl(url);

        try {
            HttpsURLConnection connection = ConnectionFactory.createConnectionForOAuth(url);
            HttpRequestExecutor executor = new HttpRequestExecutor();
            executor.setIgoreBodyCrypto(true);
            executor.request(connection, payload, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception exception) {
                    if (HttpsURLConnection.HTTP_OK == responseCode) {
                        // 성공
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String errorString = jsonObject.optString("error");
                            String accessToken = jsonObject.optString("access_token");
                            String refreshToken = jsonObject.optString("refresh_token");
                            // optLong gives 0 when expires_in is missing.
                            long expiresIn = jsonObject.optLong("expires_in");

                            if (!TextUtils.isEmpty(errorString)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(100201, errorString), null, null, null);
                                return;
                            }

                            saveTokens(accessToken, refreshToken, expiresIn);
                            fetchUserInfo(activity);

                        } catch (JSONException ex) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(100104, ex), null, null, null);
                        }

                    } else {
                        loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(responseCode)), null, null, null);
                    }
                }
            });

        } catch (Exception ex) {
            loginListener.onResult(MocaaAuthResult.resultFromError(100103, ex), null, null, null);
        }
    }

    /**
     * Trades the stored refresh token for new tokens. A 401 starts a new browser sign-in, picked
     * by the third-party setting. Any other non-200 status deletes the refresh token and reports
     * 100105, so the next login does not try the refresh again.
     */
    private void refreshAccessToken(final Activity activity) {
        String clientId = this.getClientId();
        String clientSecret = this.getClientSecret();
        String refreshToken = this.getRefreshToken();
        String grantType = "refresh_token";

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("client_id", clientId);
        postParams.put("client_secret", clientSecret);
        postParams.put("refresh_token", refreshToken);
        postParams.put("grant_type", grantType);

        String payload = ConnectionFactory.createUrlEncodeFormData(postParams);

        String url = "https://%sapis.publisher.example/OAuth/Token";
        url = buildServerUrl(url);

        try {
            HttpsURLConnection connection = ConnectionFactory.createConnectionForOAuth(url);
            HttpRequestExecutor executor = new HttpRequestExecutor();
            executor.setIgoreBodyCrypto(true);
            executor.request(connection, payload, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception exception) {
                    if (HttpsURLConnection.HTTP_OK == responseCode) {
                        // 성공
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String errorString = jsonObject.optString("error");
                            String accessToken = jsonObject.optString("access_token");
                            String refreshToken = jsonObject.optString("refresh_token");
                            long expiresIn = jsonObject.optLong("expires_in");

                            if (!TextUtils.isEmpty(errorString)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(100201, errorString), null, null, null);
                                return;
                            }

                            // When the response has no new refresh token, the stored one is kept
                            // rather than being overwritten with an empty string.
                            saveTokens(accessToken, TextUtils.isEmpty(refreshToken) ? getRefreshToken() : refreshToken, expiresIn);
                            fetchUserInfo(activity);

                        } catch (JSONException ex) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(100104, ex), null, null, null);
                        }

                    } else if (HttpsURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        if(MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()) {
                            startCustomTabsLogin(activity);
                        }else {
                            startInAppBrowserLogin(activity);
                        }
                    } else {
                        removeRefreshToken();
                        loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(responseCode)), null, null, null);
                    }
                }
            });

        } catch (Exception ex) {
            loginListener.onResult(MocaaAuthResult.resultFromError(100103, ex), null, null, null);
        }
    }

    /**
     * Fills the single %s in front of the host name. SERVER_LIVE and any unknown mode give no
     * prefix, SERVER_ALPHA gives "alpha-" and SERVER_DEV gives "dev-"; for example, "%sapis" in
     * alpha mode becomes "alpha-apis".
     */
    private String buildServerUrl(String api) {
        String target = "";

        if (!"SERVER_LIVE".equals(serverMode)) {
            if ("SERVER_ALPHA".equals(serverMode)) {
                target = "alpha-";
            } else if ("SERVER_DEV".equals(serverMode)) {
                target = "dev-";
            }
        }

        return String.format(api, target);
    }
}
