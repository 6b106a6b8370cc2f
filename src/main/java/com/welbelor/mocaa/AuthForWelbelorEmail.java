/*
 * Implements an email-based login provider that keeps its tokens in a private SharedPreferences
 * store and signs the user in by one of two paths. initialize must run first, because it binds the
 * activity and the preferences that every later method reads. If an access token is stored, login
 * checks it by posting an encrypted request to the me endpoint. Otherwise it opens a WebViewDialog
 * on the authorize URL and waits for a redirect to the app's package-name scheme that carries a
 * JSON result. Both paths save the returned tokens, set the user id and email, and mark the
 * provider Authenticated. Failures report an error to the pending listener, and most of them also
 * wipe the stored session.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.webview.WebViewDialog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public class AuthForWelbelorEmail extends AuthProvider {

    /**
     * Retrofit declaration for the profile call. The relative path is resolved against the
     * /account/ base URL built in requestMeInfo, and the body is an already encrypted string
     * rather than a serialized object.
     */
    private interface MeEndPoints {
        @POST("webzenemail/me")
        Call<String> action(@HeaderMap Map<String, String> headers, @Body String json);
    }

    private LoginProviderType loginType;
    /**
     * Token store opened in initialize. It is null before that, so every token getter below needs
     * initialize to have run first.
     */
    private SharedPreferences sharedPreferences;
    private Activity activity;
    private String serverMode;
    /**
     * Pending login callback. notifyResult and clearSession both null it, so notifyResult delivers
     * at most one result per login.
     */
    private MocaaListener.LoginResultListener loginResultListener;
    private String mapiLocation;

    public AuthForWelbelorEmail(LoginProviderType loginType) {
        this.loginType = loginType;
    }

    /**
     * Returns the stored access token, or the empty string when none is saved. login uses
     * emptiness of this value to choose between the me request and the web login.
     */
    private String getAccessToken() {
        String accessToken = this.sharedPreferences.getString("ACCESS_TOKEN", "");
        return TextUtils.isEmpty(accessToken) ? "" : accessToken;
    }

    private int getExpiresIn() {
        return this.sharedPreferences.getInt("EXPIRES_IN", 0);
    }

    private String getIdToken() {
        String idToken = this.sharedPreferences.getString("ID_TOKEN", "");
        return TextUtils.isEmpty(idToken) ? "" : idToken;
    }

    /**
     * Unlike the other getters, this returns the stored value without the empty check;
     * buildRequestJson still passes it through nullToEmpty.
     */
    private String getRefreshToken() {
        return this.sharedPreferences.getString("REFRESH_TOKEN", "");
    }

    /**
     * Builds the authorize page URL from the ROOT REST address, the /account/webzenemail/Authorize
     * path and a query string of these parameters. returnUrl is the package name plus ://mocaa,
     * which is the same prefix the dialog listens for in startWebLogin, so the two must stay in
     * step.
     */
    private String buildAuthorizeUrl() {
        Map<String, String> params = new HashMap<>();

        params.put("serviceCode", MocaaSDK.getSdk().getConfig().getServiceCode());
        params.put("partnerCode", this.loginType.getLoginTypeCodeName());
        params.put("countryCode", MocaaDevice.getCountryCode());
        params.put("languageCode", MocaaDevice.getLanguageCode());
        params.put("osType", MocaaDevice.getOSType());
        params.put("returnUrl", this.activity.getPackageName() + "://mocaa");
        params.put("state", generateState());

        return String.format("%s%s?%s", ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.ROOT), "/account/webzenemail/Authorize", UrlQueryBuilder.getQueryParameter(params));
    }


    /**
     * Wipes every key in the token store, not only the four tokens, with a synchronous commit. It
     * then clears the base class user info and drops the pending listener. The null check covers
     * calls made before initialize.
     */
    private void clearSession() {
        if (this.sharedPreferences != null) {
            SharedPreferences.Editor editor = this.sharedPreferences.edit();
            editor.clear();
            editor.commit();
        }

        clearUserInfo();
        this.loginResultListener = null;
    }

    /**
     * Disconnect and logout behave the same way here: the local session is wiped, no server call
     * is made and success is always reported.
     */
    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener disconnectResultListener) {
        clearSession();
        disconnectResultListener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public String getPartnerCode() {
        return this.loginType.getLoginTypeCodeName();
    }

    @Override
    public String getToken(Context context) {
        return getAccessToken();
    }

    /**
     * Must run before login, getToken or any token getter. Opens the private preferences file,
     * records the auth type in the base class and moves the status to Initialized.
     */
    @Override
    public void initialize(Activity activity) {
        this.activity = activity;
        this.sharedPreferences = this.activity.getSharedPreferences("co.kr.webzenemail.tokenstore", Context.MODE_PRIVATE);
        if (this.sharedPreferences == null) {
            throw new RuntimeException("Can't load Preferences Name:co.kr.webzenemail.tokenstore");
        }
        setAuthType(this.loginType);
        MocaaConfig mocaaConfig = MocaaSDK.getSdk().getConfig();
        this.serverMode = mocaaConfig.getServerMode();
        this.mapiLocation = mocaaConfig.getMapiLocation();
        setStatus(AuthProvider.AuthStatus.Initialized);
    }

    /**
     * The listener is stored first because both paths report through it: requestMeInfo copies it
     * before its async call, and the web dialog reports through notifyResult.
     */
    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener loginResultListener) {
        this.loginResultListener = loginResultListener;

        String accessToken = getAccessToken();

        // A stored access token is treated as a possibly valid session and checked with the me
        // endpoint. Any failure there clears the store, so the next login falls back to the web
        // page.
        if (!TextUtils.isEmpty(accessToken)) {
            requestMeInfo(activity);
        } else {
            startWebLogin(activity);
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener logoutResultListener) {
        clearSession();
        logoutResultListener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void updateStatus(Activity activity) {

    }

    private void startWebLogin(Activity activity) {
        String authorizeUrl = buildAuthorizeUrl();

        WebViewDialog webView = new WebViewDialog(activity);
        webView.setReceivedError("wmp://close", new HashMap<String, String>());

        webView.setCancelable(false);
        webView.addListener(this.activity.getPackageName() + "://mocaa", new WebViewDialog.PageLoadListener() {
            public void onExecute(Map<String, String> param) {
                String code = "";
                try {
                    // The code parameter holds a URL-encoded JSON object. A missing parameter or
                    // unparsable JSON ends up in the catch below.
                    code = URLDecoder.decode(param.get("code"), "utf-8");

                    JSONObject jsonObject = new JSONObject(code);
                    int returnCode = jsonObject.optInt("return_code", 0);

                    // Only return_code 1 counts as success; a missing field defaults to 0 and
                    // takes the failure branch.
                    if (returnCode == 1) {
                        String userId = jsonObject.optString("id");
                        String idToken = jsonObject.optString("id_token", "");
                        String accessToken = jsonObject.optString("access_token", "");
                        String refreshToken = jsonObject.optString("refresh_token", "");
                        String email = jsonObject.optString("email", "");
                        int expiresIn = jsonObject.optInt("expires_in", 0);

                        setUserId(userId);
                        setEmail(email);
                        setDisplayName("");
                        // The refresh token is also handed to the base class as the revoke
                        // criteria.
                        setRevokeCriteria(refreshToken);

                        saveTokens(idToken, accessToken, refreshToken, expiresIn);

                        // Status is set before notifyResult, so the listener already sees an
                        // authenticated provider.
                        AuthForWelbelorEmail.this.setStatus(AuthProvider.AuthStatus.Authenticated);

                        AuthForWelbelorEmail.this.notifyResult(MocaaAuthResult.resultFromSuccess());

                    } else {
                        MocaaLog.logError(AuthProvider.TAG, "Fail Welbelor-Email onActivity returnCode =" + returnCode);

                        AuthForWelbelorEmail.this.setErrorLogData(AuthForWelbelorEmail.this.getAuthType().getLoginTypeKeyName().toLowerCase(), returnCode, "fail Welbelor-Email onActivity", "fail", null);
                        AuthForWelbelorEmail.this.notifyResult(MocaaAuthResult.resultFromError(100201, "returnCode = " + returnCode));
                        // the dialog stays open on a failed return code
                        return;
                    }

                } catch (Exception e) {
                    MocaaLog.logError(AuthProvider.TAG, "Fail Welbelor-Email JSONException");

                    // Unlike a failed return code, an exception also wipes the stored session and
                    // then falls through to dismiss the dialog.
                    AuthForWelbelorEmail.this.setErrorLogData(AuthForWelbelorEmail.this.getAuthType().getLoginTypeKeyName().toLowerCase(), 0, e.getMessage(), "exception", null);
                    AuthForWelbelorEmail.this.notifyResult(MocaaAuthResult.resultFromError(100105, "JSONException = " + e.getMessage()));

                    AuthForWelbelorEmail.this.clearSession();
                }


                // Reached on success and after an exception; the failed-return-code branch returns
                // before it.
                webView.dismiss();
            }
        });
        webView.addListener("wmp://link?", new WebViewDialog.PageLoadListener() {
            public void onExecute(Map<String, String> param) {
                try {
                    // The decoded url parameter carries v as the open mode (default in), url as
                    // the target, and wet as whether to fetch a ticket first.
                    String url = URLDecoder.decode(param.get("url"), "utf-8");
                    Uri uri = Uri.parse(TextUtils.isEmpty(url)? "" : url);

                    String mode = "in";
                    if (uri.getQueryParameter("v") != null) {
                        mode = uri.getQueryParameter("v");
                    }
                    String urlQueryString = "";
                    if (uri.getQueryParameter("url") != null) {
                        urlQueryString = uri.getQueryParameter("url");
                    }

                    // With wet true, the ticket request runs first and launchBrowser is called
                    // from its callback. The ticket is added as welbelor_email_ticket, or as an
                    // empty value when the request fails, the server return code is not 1 or the
                    // response is null.
                    final Boolean getTicket = uri.getBooleanQueryParameter("wet", false);
                    final JSONObject jsonObject = new JSONObject();

                    if (!getTicket) {
                        AuthForWelbelorEmail.this.launchBrowser(urlQueryString, mode, jsonObject);
                    } else {
                        // mode and urlQueryString are reassigned above, so final copies are needed
                        // for the lambda.
                        final String finalUrlQueryString = urlQueryString;
                        final String finalMode = mode;
                        RequestFactory.makeWelbelorEmailTicketRequest(AuthForWelbelorEmail.this.activity, response -> {
                            try {
                                jsonObject.put("welbelor_email_ticket", (response.isSuccess() && response.getServerReturnCode() == 1 && response.getResponse() != null) ? response.getResponse().optString("welbelor_email_ticket", "") : "");
                                AuthForWelbelorEmail.this.launchBrowser(finalUrlQueryString, finalMode, jsonObject);
                            } catch (Exception e) {
                                MocaaLog.logError(AuthProvider.TAG, e);
                            }
                        }).request();
                    }
                } catch (Exception e) {
                    MocaaLog.logError(AuthProvider.TAG, e);
                }

            }
        });
        webView.addListener("wmp://close", new WebViewDialog.PageLoadListener() {
            public void onExecute(Map<String, String> param) {
                // notifyResult also clears the listener, so a close that follows a success that
                // was already reported is dropped.
                AuthForWelbelorEmail.this.notifyResult(MocaaAuthResult.resultFromErrorCode(100202));
                webView.dismiss();
            }
        });
        webView.show(authorizeUrl, new HashMap<>());
    }

    /**
     * Writes the four values in one synchronous commit, so a read right afterwards sees all of
     * them.
     */
    private void saveTokens(String idToken, String accessToken, String refreshToken, int expiresIn) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString("ID_TOKEN", idToken);
        editor.putString("ACCESS_TOKEN", accessToken);
        editor.putString("REFRESH_TOKEN", refreshToken);
        editor.putInt("EXPIRES_IN", expiresIn);
        editor.commit();
    }

    /**
     * Checks a stored session by posting an encrypted JSON of the stored tokens and device data to
     * /account/webzenemail/me. On return_code 1 it replaces the stored tokens with the returned
     * ones. Every failure path reports to the listener and clears the session.
     */
    private void requestMeInfo(final Activity activity) {

        // Copied to a local because clearSession nulls the field; the async callbacks keep the
        // listener captured here.
        final MocaaListener.LoginResultListener resultListener = this.loginResultListener;

        if (resultListener == null) {
            MocaaLog.logError(AuthProvider.TAG, "Login MocaaListener.LoginResultListener is null");
            clearSession();
            return;
        }

        // The bearer token comes from the SDK token manager, not from this provider's store; the
        // stored tokens travel in the encrypted body instead.
        String authorization = "Bearer " + MocaaSDK.getSdk().getTokenManager().getAccessToken();

        Map<String, String> headerInfo = new HashMap<>();
        headerInfo.put("Authorization", authorization);
        headerInfo.put("UUID", MocaaDevice.getCachedUUID());
        headerInfo.put("Enc-Mode", "AESGCM");

        String requestUrl = String.format("%s%s", ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.ROOT), "/account/");

        // A new Retrofit instance is built for each call, using the project's JsonConverterFactory
        // for the String body and reply.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(requestUrl).addConverterFactory(new JsonConverterFactory()).build();

        MeEndPoints meEndPoints = retrofit.create(MeEndPoints.class);

        Call<String> call = meEndPoints.action(headerInfo, CryptoUtil.encryptWithSession(buildRequestJson().toString()));

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String jsonString = "";
                try {
                    if (!response.isSuccessful()) {
                        MocaaLog.logError(AuthProvider.TAG, "Fail Call Welbelor-Email ME, response =" + response.message());
                        resultListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(response.code())), null, null, null);
                        AuthForWelbelorEmail.this.clearSession();
                        return;
                    }

                    // The reply body is decrypted before JSON parsing. A null body or a decrypt
                    // failure goes to the general catch and reports code 100206.
                    jsonString = CryptoUtil.decryptWithSession(response.body().toString());

                    JSONObject jsonObject = new JSONObject(jsonString);
                    int returnCode = jsonObject.optInt("return_code", 0);
                    if (returnCode != 1) {
                        MocaaLog.logError(AuthProvider.TAG, "Fail Welbelor-Email ME returnCode =" + returnCode);
                        resultListener.onResult(MocaaAuthResult.resultFromError(100201, "returnCode = " + returnCode), null, null, null);
                        AuthForWelbelorEmail.this.clearSession();
                        return;
                    }

                    String userId = jsonObject.optString("id");
                    String idToken = jsonObject.optString("id_token", "");
                    String accessToken = jsonObject.optString("access_token", "");
                    String refreshToken = jsonObject.optString("refresh_token", "");
                    String email = jsonObject.optString("email", "");
                    int expiresIn = jsonObject.optInt("expires_in", 0);

                    AuthForWelbelorEmail.this.saveTokens(idToken, accessToken, refreshToken, expiresIn);

                    AuthForWelbelorEmail.this.setUserId(userId);
                    AuthForWelbelorEmail.this.setEmail(email);
                    AuthForWelbelorEmail.this.setStatus(AuthProvider.AuthStatus.Authenticated);


                    // This path does not set the display name, so the value the base class already
                    // holds is passed on unchanged.
                    resultListener.onResult(MocaaAuthResult.resultFromSuccess(), AuthForWelbelorEmail.this.getUserId(), AuthForWelbelorEmail.this.getEmail(), AuthForWelbelorEmail.this.getDisplayName());

                } catch (JSONException e) {
                    MocaaLog.logError(AuthProvider.TAG, "Fail Welbelor-Email ME JSONException");

                    if (resultListener != null) {
                        resultListener.onResult(MocaaAuthResult.resultFromError(100105, "JSONException = " + e.getMessage()), null, null, null);
                    }
                    AuthForWelbelorEmail.this.clearSession();
                } catch (Exception e) {
                    MocaaLog.logError(AuthProvider.TAG, "Fail Welbelor-Email ME Exception : " + e.getMessage());

                    if (resultListener != null) {
                        resultListener.onResult(MocaaAuthResult.resultFromError(100206, e.getMessage()), null, null, null);
                    }
                    AuthForWelbelorEmail.this.clearSession();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Transport failure: report it and clear the session, so the next login opens the
                // web page.
                MocaaLog.logError(AuthProvider.TAG, "Fail Welbelor-Email ME onFailure throwable=" + t.getMessage());

                if (resultListener != null) {
                    resultListener.onResult(MocaaAuthResult.resultFromError(100103, t.getMessage()), null, null, null);
                }
                AuthForWelbelorEmail.this.clearSession();
            }
        });
    }


    /**
     * Collects the body for the me request from the stored tokens, config and device data, and
     * maps null strings to empty ones. expires_in is sent as stored, which is 0 when none was
     * saved.
     */
    private JSONObject buildRequestJson() {

        MocaaConfig mocaaConfig = MocaaSDK.getSdk().getConfig();

        String serviceCode = mocaaConfig.getServiceCode();
        String partnerCode = this.loginType.getLoginTypeCodeName();
        String idToken = getIdToken();
        String accessToken = getAccessToken();
        String refreshToken = getRefreshToken();
        int expiresIn = getExpiresIn();
        String uuid = MocaaDevice.getCachedUUID();
        String sessionId = MocaaDevice.getSessionId();

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("service_code", StringUtil.nullToEmpty(serviceCode));
            jsonObject.put("uuid", StringUtil.nullToEmpty(uuid));
            jsonObject.put("session_id", StringUtil.nullToEmpty(sessionId));

            jsonObject.put("partner_code", StringUtil.nullToEmpty(partnerCode));
            jsonObject.put("id_token", StringUtil.nullToEmpty(idToken));
            jsonObject.put("access_token", StringUtil.nullToEmpty(accessToken));
            jsonObject.put("refresh_token", StringUtil.nullToEmpty(refreshToken));
            jsonObject.put("expires_in", expiresIn);

            jsonObject.put("os_type", StringUtil.nullToEmpty(MocaaDevice.getOSType()));
            jsonObject.put("store_type", StringUtil.nullToEmpty(mocaaConfig.getStoreTypeName()));
            jsonObject.put("app_version", StringUtil.nullToEmpty(mocaaConfig.getAppVersion()));
            jsonObject.put("sdk_version", StringUtil.nullToEmpty("4.8.0"));
            jsonObject.put("client_ip", StringUtil.nullToEmpty(MocaaDevice.getClientIp(null)));

        } catch (JSONException e) {
        }

        return jsonObject;
    }

    /**
     * Produces a 130-bit random number written in base 32, so at most 26 characters from 0-9 and
     * a-v. These characters need no escaping, so the encode step leaves the value as it is.
     */
    private String generateState() {
        SecureRandom random = new SecureRandom();
        String state = new BigInteger(130, random).toString(32);
        try {
            state = URLEncoder.encode(state, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Takes and clears the listener before calling it, so any later result for the same login is
     * dropped.
     */
    private void notifyResult(MocaaAuthResult mocaaAuthResult) {
        MocaaListener.LoginResultListener temp = this.loginResultListener;
        this.loginResultListener = null;
        if(temp!=null) {
            temp.onResult(mocaaAuthResult, getUserId(), getEmail(), getDisplayName());
        }
    }

    /**
     * Appends each JSON key and value to the decoded URL as a query parameter, with values added
     * as they are. An ACTION_VIEW intent is started only when mode is out.
     */
    private void launchBrowser(String url, String mode, JSONObject jsonObject) {
        try {
            String webUrl = URLDecoder.decode(url, "utf-8");
            StringBuilder sb = new StringBuilder(webUrl);

            Iterator<String> keyIterator = jsonObject.keys();
            String key;
            String value;

            while (keyIterator.hasNext()) {
                key = keyIterator.next();
                value = jsonObject.getString(key);

                // For example, a base of x/p with ticket t gives x/p?welbelor_email_ticket=t,
                // while x/p?a=1 gives x/p?a=1&welbelor_email_ticket=t.
                sb.append(!sb.toString().contains("?") ? "?" : "&");
                sb.append(key);
                sb.append("=");
                sb.append(value);
            }

            if (mode.equals("out")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
                this.activity.startActivity(intent);
            }

        } catch (Exception e) {
            MocaaLog.logError(TAG, e);
        }
    }
}
