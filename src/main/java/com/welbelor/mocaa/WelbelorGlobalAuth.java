/*
 * Signs a user in with an OAuth authorization-code flow shown in InAppBrowserActivity. It keeps
 * the access token, refresh token and expiry in a private SharedPreferences file and loads the
 * account number, email and nickname. initialize must run first, because it opens the preferences
 * and sets serverMode and redirectUri, which every request uses. login uses a stored valid token,
 * else a refresh token, else the browser, whose result returns through onActivityResult with a
 * state check before exchangeCodeForToken. Every async branch ends with the loginListener saved in
 * login, and logout and disconnect wipe the tokens, user info and cookies.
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

public class WelbelorGlobalAuth extends AuthProvider {
    private final String clientId;
    private final String clientSecret;
    private final String callbackUrl;

    /**
     * Opened in initialize. getValidAccessToken, getRefreshToken and saveTokens use it with no
     * null check, so they need initialize to have run.
     */
    private SharedPreferences preferences;
    /**
     * Set in initialize. The authorize URL and the token exchange both send this value as
     * redirect_uri.
     */
    private String redirectUri = "";
    /**
     * Set by login and read by every callback below; clearLocalSession sets it back to null.
     */
    private MocaaListener.LoginResultListener loginListener;
    private String serverMode;
    /**
     * Allows fetchUserInfo one refresh retry after a 401 in each login call.
     */
    private boolean refreshed;
    /**
     * Set by buildAuthorizeUrl before each browser login. onActivityResult accepts a code only
     * when the returned state equals it, and while the field is null no code is accepted.
     */
    private String state = null;

    private String getClientSecret() {
        return clientSecret;
    }

    private long getExpireAt() {
        // Returns 0 when no expiry is stored.
        return preferences.getLong("EXPIRE_AT", 0);
    }

    private String getRefreshToken() {
        return preferences.getString("REFRESH_TOKEN", "");
    }

    WelbelorGlobalAuth(String clientId, String clientSecret, String callbackUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.callbackUrl = callbackUrl;
    }

    @Override
    public String getPartnerCode() {
        return "PTN008";
    }

    @Override
    public void updateStatus(Activity activity) {
    }

    /**
     * Does the same local cleanup as logout and always reports success, without sending any
     * request.
     */
    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener disconnectListener) {
        clearLocalSession();
        clearWebCookies(activity);
        disconnectListener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    /**
     * Returns the stored access token while it is unexpired, otherwise the empty string. It never
     * starts a refresh.
     */
    @Override
    public String getToken(Context context) {
        String accessToken = "";

        accessToken += getValidAccessToken();
        return accessToken;
    }

    @Override
    public void initialize(Activity activity) {
        preferences = activity.getSharedPreferences("com.welbelor.tokenstore.global", Context.MODE_PRIVATE);
        if (preferences == null) {
            throw new RuntimeException("Can't load Preferences Name:com.welbelor.tokenstore.global");
        }
        setAuthType(LoginProviderType.WELBELOR_GLOBAL);
        // serverMode is read once here, so a later change to the SDK config reaches buildApiUrl
        // only after initialize runs again.
        serverMode = MocaaSDK.getSdk().getConfig().getServerMode();
        redirectUri = activity.getPackageName() + "://mocaa";
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener loginListener) {
        this.loginListener = loginListener;
        refreshed = false;
        String validAccessToken = getValidAccessToken();
        String refreshToken = getRefreshToken();
        // Order matters: a valid access token wins, then a missing refresh token forces the
        // browser, and only otherwise is a refresh tried.
        if (!TextUtils.isEmpty(validAccessToken)) {
            fetchUserInfo(activity);
        } else if (TextUtils.isEmpty(refreshToken)) {
            startBrowserLogin(activity);
        } else {
            refreshAccessToken(activity);
        }


    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener logoutListener) {
        clearLocalSession();
        clearWebCookies(activity);
        logoutListener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 8797 is the request code that startBrowserLogin uses; results with any other request
        // code are ignored.
        if (requestCode != 8797) {
            return;
        }

        if (Activity.RESULT_OK == resultCode) {
            String code = data.getStringExtra("code");
            // The code is exchanged only when it is non-empty and the returned state matches the
            // one sent. A mismatch, an empty code or a non-OK result all report 100202.
            if (!TextUtils.isEmpty(code) && state != null && state.equals(data.getStringExtra("state"))) {
                exchangeCodeForToken(activity, code);
                return;
            }
        }
        loginListener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
    }


    private String getClientId() {
        return clientId;
    }

    /**
     * A stored token that is empty, or whose EXPIRE_AT UrlQueryBuilder.isExpired reports as past,
     * gives the empty string, which callers treat as having no token.
     */
    private String getValidAccessToken() {
        String oldAccessToken;
        oldAccessToken = preferences.getString("ACCESS_TOKEN", "");
        if (TextUtils.isEmpty(oldAccessToken)) return "";
        long expiredAt = getExpireAt();
        if (UrlQueryBuilder.isExpired(expiredAt))
            return "";

        return oldAccessToken;
    }

    private void startBrowserLogin(Activity activity) {
        String authorizeUrl = buildAuthorizeUrl();
        Intent i = new Intent(activity, InAppBrowserActivity.class);
        i.putExtra("kKEY_ACTIVITY_TYPE", 1);
        i.putExtra("kKEY_URL", authorizeUrl);
        i.putExtra("kKEY_USE_TOP_FRAME", true);
        i.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        i.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        i.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        i.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
        i.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);

        // setPackage keeps the intent inside this app, and request code 8797 sends the result back
        // to onActivityResult.
        i.setPackage(activity.getPackageName());
        activity.startActivityForResult(i, 8797);
    }

    private String generateState() {
        SecureRandom random = new SecureRandom();
        // 130 random bits in base 32 give at most 26 characters, because each digit holds 5 bits.
        // The digits are 0-9 and a-v, none of which change under URL encoding.
        String state = (new BigInteger(130, random).toString(32));
        try {
            state = URLEncoder.encode(state, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Exchanges the code from the browser for tokens, sending a form-encoded body that repeats
     * redirectUri.
     */
    private void exchangeCodeForToken(final Activity activity, String code) {

        final String clientId = getClientId();
        String clientSecret = getClientSecret();

        HashMap<String, String> fields = new HashMap<>();
        fields.put("client_id", clientId);
        fields.put("client_secret", clientSecret);
        fields.put("redirect_uri", redirectUri);
        fields.put("code", code);
        fields.put("grant_type", "authorization_code");

        String body = ConnectionFactory.createUrlEncodeFormData(fields);

        try {
            HttpsURLConnection connection = ConnectionFactory.createConnectionForOAuth(buildApiUrl("https://%sapis.vendor.example/OAuth/Token"));
            HttpRequestExecutor executor = new HttpRequestExecutor();
            executor.setIgoreBodyCrypto(true);
            executor.request(connection, body, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception e) {
                    // A 200 response can still carry an error field. optString returns "" for a
                    // missing key, so a missing error means success, and a missing expires_in
                    // becomes 0.
                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            String errorMessage = json.optString("error");
                            String accessToken = json.optString("access_token");
                            String refreshToken = json.optString("refresh_token");
                            long expiresIn = json.optLong("expires_in");

                            if (!TextUtils.isEmpty(errorMessage)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(100201, errorMessage), null, null, null);
                                return;
                            }
                            // Tokens are saved before fetchUserInfo runs, because it reads the
                            // access token back from preferences rather than from this response.
                            saveTokens(accessToken, refreshToken, expiresIn);

                            fetchUserInfo(activity);
                        } catch (JSONException ex) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(100104, ex), null, null, null);
                        }
                    } else {
                        // Any non-200 response, 401 included, ends the login here with the
                        // response code in the message.
                        loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(responseCode)), null, null, null);
                    }

                }
            });

        } catch (Exception e) {
            loginListener.onResult(MocaaAuthResult.resultFromError(100103, e), null, null, null);
        }
    }

    /**
     * Sends the stored refresh token. A 401 falls back to browser login, and any other failure
     * removes the refresh token.
     */
    private void refreshAccessToken(final Activity activity) {
        final String clientId = getClientId();
        String clientSecret = getClientSecret();
        String refreshToken = getRefreshToken();


        HashMap<String, String> fields = new HashMap<>();
        fields.put("client_id", clientId);
        fields.put("client_secret", clientSecret);
        fields.put("refresh_token", refreshToken);
        fields.put("grant_type", "refresh_token");

        String body = ConnectionFactory.createUrlEncodeFormData(fields);

        try {
            HttpsURLConnection connection = ConnectionFactory.createConnectionForOAuth(buildApiUrl("https://%sapis.vendor.example/OAuth/Token"));
            HttpRequestExecutor executor = new HttpRequestExecutor();
            executor.setIgoreBodyCrypto(true);
            executor.request(connection, body, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception e) {
                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            String errorMessage = json.optString("error");
                            String accessToken = json.optString("access_token");
                            String refreshToken = json.optString("refresh_token");

                            long expiresIn = json.optLong("expires_in");

                            if (!TextUtils.isEmpty(errorMessage)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(100201, errorMessage), null, null, null);
                                return;
                            }
                            // Keeps the old refresh token when the response omits a new one, so a
                            // later refresh still has a token to send.
                            saveTokens(accessToken, TextUtils.isEmpty(refreshToken) ? getRefreshToken() : refreshToken, expiresIn);

                            fetchUserInfo(activity);

                        } catch (JSONException ex) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(100104, ex), null, null, null);
                        }
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        // The same loginListener later receives the browser login's result through
                        // onActivityResult.
                        startBrowserLogin(activity);
                    } else {
                        // Once REFRESH_TOKEN is gone, getRefreshToken returns "". The next login
                        // then goes to startBrowserLogin unless the access token is still valid.
                        removeRefreshToken();
                        loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(responseCode)), null, null, null);
                    }
                }
            });

        } catch (Exception e) {
            loginListener.onResult(MocaaAuthResult.resultFromError(100103, e), null, null, null);
        }
    }


    /**
     * Fills the %s in the URL with a host prefix: "one-alpha-" for SERVER_ALPHA and "dev-" for
     * SERVER_DEV. SERVER_LIVE, any other mode and null all get no prefix.
     */
    private String buildApiUrl(String url) {
        String serverPrefix = "";
        if ("SERVER_LIVE".equals(serverMode)) {
        }  // if server mode is live then use the real server address which doesn't have prefix
        else if ("SERVER_ALPHA".equals(serverMode)) {
            serverPrefix = "one-alpha-";
        } else if ("SERVER_DEV".equals(serverMode)) {
            serverPrefix = "dev-";
        }
        return String.format(url, serverPrefix);
    }

    private void saveTokens(String accessToken, String refreshToken, long expiresIn) {
        // UrlQueryBuilder.calcExpireAtTime turns the relative expiresIn into the absolute time
        // that getValidAccessToken later checks. All three keys are then written in a single
        // synchronous commit.
        long expireAt = UrlQueryBuilder.calcExpireAtTime(expiresIn);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ACCESS_TOKEN", accessToken);
        editor.putString("REFRESH_TOKEN", refreshToken);
        editor.putLong("EXPIRE_AT", expireAt);
        editor.commit();
    }

    private void removeRefreshToken() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("REFRESH_TOKEN");
        editor.commit();
        MocaaLog.logDebug(TAG, "remove refreshToken");
    }

    /**
     * Clears every key in the token store, not only the tokens. The null check lets logout run
     * before initialize.
     */
    private void clearLocalSession() {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        }
        clearUserInfo();
        loginListener = null;
    }

    /**
     * Passes the domain in four forms: bare, with a leading dot, and both of those again with the
     * https scheme.
     */
    private void clearWebCookies(Context context) {
        MocaaUtils.clearCookieWithDomain(context, "vendor.example");
        MocaaUtils.clearCookieWithDomain(context, ".vendor.example");
        MocaaUtils.clearCookieWithDomain(context, "https://vendor.example");
        MocaaUtils.clearCookieWithDomain(context, "https://.vendor.example");

    }

    private String buildAuthorizeUrl() {
        final String clientId = getClientId();
        // A new state is made on every call and stored in the field, so only the latest browser
        // session's result can pass onActivityResult.
        state = generateState();

        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("state", state);
        // The scope asks for the email and nickname that fetchUserInfo reads later.
        params.put("scope", "email nickname");
        params.put("redirect_uri", redirectUri);
        params.put("response_type", "code");

        String queryParameters = UrlQueryBuilder.getQueryParameter(params);
        String authorizeUrl = buildApiUrl("https://%sapis.vendor.example/OAuth/Authorize");
        return String.format("%s?%s", authorizeUrl, queryParameters);
    }


    private void fetchUserInfo(final Activity activity) {
        // getValidAccessToken gives "" for an expired token, and that empty value is what gets
        // sent with the empty request body.
        String accessToken = getValidAccessToken();

        try {
            HttpURLConnection connection = ConnectionFactory.createConnectionForOAuthApi(buildApiUrl("https://%sapis.vendor.example/Account/GetInfo"), accessToken);
            HttpRequestExecutor executor = new HttpRequestExecutor();
            executor.setIgoreBodyCrypto(true);
            executor.request(connection, "", new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception e) {
                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            String accountNo = json.optString("account_no");
                            String email = json.optString("email");
                            String uniqueName = json.optString("nickname", ""); // empty unique name
                            String errorMessage = json.optString("error");

                            if (!TextUtils.isEmpty(errorMessage)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(100201, errorMessage), null, null, null);
                            } else {
                                setUserId(accountNo);
                                setEmail(email);
                                setDisplayName(uniqueName);
                                loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                            }

                        } catch (JSONException ex) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(100104, ex), null, null, null);
                        }
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode && !refreshed) {
                        refreshed = true;
                        refreshAccessToken(activity);
                    } else {
                        loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(responseCode)), null, null, null);
                    }
                }
            });
        } catch (Exception e) {
            loginListener.onResult(MocaaAuthResult.resultFromError(100103, e), null, null, null);
        }
    }
}
