/*
 * Links the OAuthLogin library's login flow to the SDK's AuthProvider state. initialize checks the
 * four config strings, initialises the shared library instance and derives the status from stored
 * tokens. login starts the interactive OAuth activity only when no access token is stored, and
 * otherwise goes straight to fetchUserProfile. fetchUserProfile requests an XML profile and parses
 * id, email and nickname into the provider's user info before it calls the listener. logout and
 * disconnect clear that user info and recompute the status. disconnect deletes the token on a
 * background task.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NaverAuthProvider extends AuthProvider {

    private final String clientId;
    private final String clientSecret;
    private final String clientName;
    private final String urlScheme;

    /**
     * Obtained from the library's getInstance in the constructor, but the client credentials reach
     * it only in initialize.
     */
    private OAuthLogin naverLogin;

    public NaverAuthProvider(String clientId, String clientSecret, String clientName, String urlScheme) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientName = clientName;
        this.urlScheme = urlScheme;

        naverLogin = OAuthLogin.getInstance();
        naverLogin.setMarketLinkWorking(false);
    }

    @Override
    public String getPartnerCode() {
        return "PTN003";
    }

    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {
        try {
            // doInBackground deletes the token off the main thread. onPostExecute then runs on the
            // main thread, where it clears user info, recomputes status and reports success, in
            // that order.
            AsyncTask<Void, Void, Void> deleteTokenTask = new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    naverLogin.logoutAndDeleteToken(activity);
                    return null;
                }

                protected void onPostExecute(Void v) {
                    clearUserInfo();
                    updateStatus(activity);

                    listener.onResult(MocaaAuthResult.resultFromSuccess());
                }
            };
            deleteTokenTask.execute();
        } catch (Exception e) {
            // Only failures while creating or starting the task are caught here, because the token
            // deletion itself runs later on another thread.
            listener.onResult(MocaaAuthResult.resultFromError(100201, e));
        }
    }

    @Override
    public String getToken(Context context) {
        // No stored token gives an empty text.
        return StringUtil.nullToEmpty(naverLogin.getAccessToken(context));
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);

        setAuthType(LoginProviderType.NAVER);

        // All four values must be non-empty. Any empty one throws out of initialize after
        // setAuthType has run, but before the library is initialised or the status is set.
        if(TextUtils.isEmpty(clientId) ||TextUtils.isEmpty(clientSecret) ||TextUtils.isEmpty(clientName) ||TextUtils.isEmpty(urlScheme)) {
            throw new RuntimeException("Naver Auth Config is empty");
        }

        naverLogin.init(activity, clientId, clientSecret, clientName );
        updateStatus(activity);
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        // A null or empty stored access token starts the interactive login. Any other stored token
        // is reused directly for the profile request.
        if(TextUtils.isEmpty(naverLogin.getAccessToken(activity))) {
            naverLogin.startOauthLoginActivity(activity, new OAuthLoginHandler() {
                public void run(boolean success) {
                    if (success) {
                        fetchUserProfile(activity, listener);
                    } else {
                        try {
                            OAuthErrorCode error = naverLogin.getLastErrorCode(activity);
                            // A user cancel is reported as 100202. Any other failure, including an
                            // exception while reading the error, is reported as 100201 with a text
                            // description and null account values.
                            if (OAuthErrorCode.CLIENT_USER_CANCEL == error) {
                                listener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null ,null );
                            } else {
                                String errorDesc = naverLogin.getLastErrorDesc(activity);
                                listener.onResult(MocaaAuthResult.resultFromError(100201, errorDesc), null, null , null);
                            }
                        } catch (Exception e) {
                            listener.onResult(MocaaAuthResult.resultFromError(100201, e.getMessage()), null, null , null);
                        }
                    }
                }
            });
        }else {
            fetchUserProfile(activity, listener);
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // Unlike disconnect, this runs synchronously and always reports success after clearing the
        // local user info.
        naverLogin.logout(activity);

        clearUserInfo();
        updateStatus(activity);

        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void updateStatus(Activity activity) {
        // Status follows the stored tokens: an access token gives Authenticated, only a refresh
        // token gives Expired, and neither gives Initialized.
        if(naverLogin.getAccessToken(activity) != null) {
            setStatus(AuthProvider.AuthStatus.Authenticated);
        } else if(naverLogin.getRefreshToken(activity) != null) {
            // refresh token
            setStatus(AuthProvider.AuthStatus.Expired);
        } else {
            setStatus(AuthProvider.AuthStatus.Initialized);
        }
    }

    private void fetchUserProfile(final Activity activity, final MocaaListener.LoginResultListener listener) {
        String accessToken = naverLogin.getAccessToken(activity);

        try {
            String requestUrl = "https://apis.naver.com/nidlogin/nid/getUserProfile.xml";
            String requestBody = "";

            HttpURLConnection connection = ConnectionFactory.createConnectionForOAuthApi(requestUrl, accessToken);
            HttpRequestExecutor requestExecutor = new HttpRequestExecutor();
            requestExecutor.setIgoreBodyCrypto(true);
            requestExecutor.request(connection, requestBody, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int statusCode, String responseString, Exception error) {
                    // Success depends only on the parse finding a non-empty id; statusCode and
                    // error are not consulted. A null response makes StringReader throw, and the
                    // parser's catch-all turns that into false and error 100203.
                    if(parseUserProfile(responseString)) {
                        setStatus(AuthProvider.AuthStatus.Authenticated);

                        String accountKey = "", name = "", loginId = "";
                        // These getters return what parseUserProfile just stored through the
                        // matching setters.
                        accountKey = getUserId();
                        loginId = getEmail();
                        name = getDisplayName();

                        listener.onResult(MocaaAuthResult.resultFromSuccess(), accountKey, loginId, name );
                    }else {
                        listener.onResult(MocaaAuthResult.resultFromErrorCode(100203), null, null , null);
                    }
                }
            });
        } catch (Exception e) {
            // Covers failures while opening the connection or starting the request; response-time
            // failures go through the callback above.
            listener.onResult(MocaaAuthResult.resultFromError(100201, e), null, null , null);
        }
    }

    private boolean parseUserProfile(String xmlString) {

        String accountKey = null, loginEmail = null, loginName = null;
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = parserFactory.newPullParser();
            xmlPullParser.setInput(new StringReader(xmlString));

            int eventType = xmlPullParser.getEventType();
            // Holds the name of the most recently opened element and is cleared at each end tag.
            // For example, in <id>123</id> the text "123" becomes accountKey, and whitespace
            // between elements is ignored because currentTag is empty then.
            String currentTag = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        currentTag = xmlPullParser.getName();
                        break;

                    case XmlPullParser.TEXT:
                        String tagText = xmlPullParser.getText();
                        if (!TextUtils.isEmpty(currentTag)) {
                           // Names are compared case-insensitively at any depth, so if an element
                           // name repeats, the last text seen wins.
                           if (currentTag.equalsIgnoreCase("email")) {
                                loginEmail = tagText;
                            } else if (currentTag.equalsIgnoreCase("id")) {
                                accountKey = tagText;
                            } else if (currentTag.equalsIgnoreCase("nickname")) {
                                loginName = tagText;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        currentTag = "";
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            MocaaLog.logError(AuthProvider.TAG, e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            MocaaLog.logError(AuthProvider.TAG, e.getLocalizedMessage());
            return false;
        } catch (Exception e) {
            MocaaLog.logError(AuthProvider.TAG, e.getLocalizedMessage());
            return false;
        }

        // These run whenever parsing succeeds, even when no id was found, so email and nickname
        // are overwritten, possibly with null, before false is returned.
        setUserId(accountKey);
        setEmail(loginEmail);
        setDisplayName(loginName);

        return !TextUtils.isEmpty(accountKey);
    }

}
