/*
 * Signs users in with Twitter through the Twitter SDK and reports the outcome to a MocaaListener.
 * initialize must run first: it sets up the SDK and creates the hidden login button that login
 * later clicks. login either reuses the SDK's active session or starts the button flow, whose
 * result comes back through onActivityResult. Both paths store the joined token and secret, then
 * fetchUserDetails asks for the email and ends in finishLogin, which reports once to the stored
 * listener and then drops it.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

public class TwitterAuthProvider extends AuthProvider {

    private final String consumerKey;
    private final String consumerSecret;

    /**
     * Stays empty until login stores the joined token and secret, so getToken returns "" before
     * then.
     */
    private String token = "";
    private TwitterLoginButton loginButton;
    /**
     * Held between login and finishLogin because the result arrives later through SDK callbacks.
     */
    private MocaaListener.LoginResultListener loginListener;

    TwitterAuthProvider(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    /**
     * Needs an active session, since it reads the name and id from it; login calls it only once a
     * session exists. The email request is asynchronous, and finishLogin runs from its callback,
     * reporting failure code 100201 if the email can't be read.
     */
    private void fetchUserDetails() {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        setDisplayName(session.getUserName());
        setUserId(String.valueOf(session.getUserId()));

        TwitterAuthClient authClient = new TwitterAuthClient();

        authClient.requestEmail(session, new Callback<String>() {
            @Override
            public void success(Result<String> result) {
                setEmail(result.data);
                // The code 1 has no effect here, because finishLogin ignores the error code when
                // success is true.
                finishLogin(true, 1, null);
            }

            @Override
            public void failure(TwitterException exception) {
                finishLogin(false, 100201, exception);
            }
        });
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        try {
            // The session is read before it is cleared so its user id is still at hand for
            // clearSession. With no active session, getUserId throws, and the catch reports error
            // 100201 instead.
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            SessionManager<TwitterSession> sessionManager = TwitterCore.getInstance().getSessionManager();
            sessionManager.clearActiveSession();
            sessionManager.clearSession(session.getUserId());
            clearUserInfo();
            this.updateStatus(activity);
            listener.onResult(MocaaAuthResult.resultFromSuccess());
        } catch (Exception e) {
            listener.onResult(MocaaAuthResult.resultFromError(100201, e));
        }
    }

    @Override
    public String getToken(Context context) {
        return token;
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
        setAuthType(LoginProviderType.TWITTER);

        // Must come before any TwitterCore.getInstance call, including the one inside updateStatus
        // just below.
        Twitter.initialize(new TwitterConfig.Builder(activity).logger(new DefaultLogger(Log.DEBUG)).twitterAuthConfig(new TwitterAuthConfig(consumerKey, consumerSecret)).debug(true).build());
        updateStatus(activity);

        // The button is never shown; login uses it only to start the SDK's sign-in flow.
        loginButton = new TwitterLoginButton(activity);
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        loginListener = listener;

        try {
            // An existing session skips the sign-in screen and goes straight to fetching user
            // details.
            if (TwitterCore.getInstance().getSessionManager().getActiveSession() != null) {
                // Token and secret joined by U+2227
                String tokenAuth = String.format("%s∧%s", TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken().token, TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken().secret);

                if (tokenAuth != null) {
                    token = tokenAuth;
                    fetchUserDetails();
                    return;
                }
            }

            // Set on every login so the callback reports to the listener stored for that call.
            loginButton.setCallback(new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    String authToken = result.data.getAuthToken().token;
                    String authSecret = result.data.getAuthToken().secret;

                    String tokenAuth = String.format("%s∧%s", authToken, authSecret);
                    token = tokenAuth;

                    fetchUserDetails();
                }

                @Override
                public void failure(TwitterException exception) {
                    finishLogin(false, 100202, "TWITTER Login Exception : " + exception);
                }
            });

            // Starts the sign-in flow. Its result comes back through onActivityResult, which
            // passes it to this button so the callback above fires.
            loginButton.callOnClick();
        } catch (Exception e) {
            // Also reached if initialize was never called, because loginButton is then null.
            finishLogin( false, 100201, e);
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {

        try {
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            SessionManager<TwitterSession> sessionManager = TwitterCore.getInstance().getSessionManager();
            sessionManager.clearActiveSession();
            sessionManager.clearSession(session.getUserId());
            clearUserInfo();
            this.updateStatus(activity);
            listener.onResult(MocaaAuthResult.resultFromSuccess());
        } catch (Exception e) {
            listener.onResult(MocaaAuthResult.resultFromError(100201, e));
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            // Guards calls that arrive before initialize has created the button.
            if (loginButton != null) {
                loginButton.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {}
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void updateStatus(Activity activity) {
        // The SDK's active session alone decides the status: Authenticated if there is one,
        // Initialized if not.
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session != null) {
            setStatus(AuthStatus.Authenticated);
        } else {
            setStatus(AuthStatus.Initialized);
        }
    }

    /**
     * On failure the user fields are passed as null, and additional carries either the exception
     * or a message string.
     */
    private void finishLogin(boolean success, int resultErrorCode, Object additional) {
        if (loginListener != null) {
            if (success) {
                loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
            } else {
                loginListener.onResult(MocaaAuthResult.resultFromError(resultErrorCode, additional), null, null, null);
            }
        }
        // Runs whether or not a listener was set, so each login call gets at most one report.
        clearListener();
    }

    private void clearListener() {
        loginListener = null;
    }

    @Override
    public boolean canDisconnect() {
        return false;
    }

    @Override
    public String getPartnerCode() {
        return "PTN005";
    }
}
