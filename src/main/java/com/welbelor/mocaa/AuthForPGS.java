/*
 * Adapts GooglePlayGamesSignIn to the AuthProvider interface and maps its API results onto the
 * SDK's auth result codes. login, logout and disconnect each delegate to mSignIn with a callback.
 * That callback updates user info and status before calling the caller's listener, if one was
 * given. onActivityResult forwards every result to mSignIn. initialize must run first, because it
 * passes the client id to mSignIn.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

public class AuthForPGS extends AuthProvider{

    private GooglePlayGamesSignIn mSignIn = new GooglePlayGamesSignIn();
    /**
     * Passed to mSignIn only in initialize.
     */
    private String mClientId = "";

    public AuthForPGS(String clientId) {
        setAuthType(LoginProviderType.GOOGLE_PLAY_GAME_SERVICES);
        mClientId = clientId;
    }

    /**
     * Only a successful result with code 1 maps to 1, and a PGS connection cancel maps to the
     * auth-cancel code. Everything else maps to auth failure, including a success flag paired with
     * another code.
     */
    private int convertPGSReturnCode(MocaaApiResult result){
        if(result.isSuccess() == true) {
            if (result.getResultCode() == 1) { // success
                return 1;
            }
        }
        if(result.getResultCode() == MocaaError.SDK_GOOGLE_PGS_CONNECTION_CANCEL) { // login cancelled
            return MocaaError.SDK_3RDPARTY_AUTH_CANCEL; // cancel
        }
        return MocaaError.SDK_3RDPARTY_AUTH_FAILED; // failure
    }

    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {

        // Same as logout; user info is cleared and status refreshed whatever the sign-out result.
        mSignIn.signOut(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                clearUserInfo();
                updateStatus(activity);

                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(convertPGSReturnCode(result)));
                }
            }
        });
    }

    @Override
    public String getPartnerCode() {
        return "PTN010";
    }

    @Override
    public String getToken(Context context) {
        return mSignIn.getToken();
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
        mSignIn.initialize(activity, mClientId);
        updateStatus(activity);
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {

        mSignIn.signIn(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {

                int rc = convertPGSReturnCode(result);

                // A failed login blanks the id, email and name rather than keeping old values. On
                // success, optString returns an empty string for any missing key.
                boolean isSuccess = (rc == 1) ? true : false;
                setUserId(isSuccess == true ? result.getResponse().optString("player_id") : "");
                setEmail(isSuccess == true ? result.getResponse().optString("email") : "");
                setDisplayName(isSuccess == true ? result.getResponse().optString("display_name") : "");
                updateStatus(activity);

                if (listener != null) {
                    // Success is also sent through resultFromErrorCode, with code 1.
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(rc), getUserId(), getEmail(), getDisplayName());
                }
            }
        });
    }

    @Override
    public void logout(final Activity activity, final MocaaListener.LogoutResultListener listener) {

        mSignIn.signOut(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                clearUserInfo();
                updateStatus(activity);

                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(convertPGSReturnCode(result)));
                }
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Forwarded whatever the request code; mSignIn decides which results apply to it.
        mSignIn.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void updateStatus(Activity activity) {
        setStatus((mSignIn.isConnected() == true) ? AuthStatus.Authenticated : AuthStatus.Initialized);
    }
}
