/*
 * Keeps a cached sign-in state (connected flag, server token and player id) in volatile fields, so
 * writes made in listener callbacks are seen by other threads calling isConnected and getToken.
 * initialize runs a silent check that fills playerId and connected but no token. signIn fills all
 * three only after the server accepts the player. signOut and any failed check call clear to reset
 * them. activity and serverClientId are remembered from earlier calls, so initialize must run
 * before signIn or checkSignedOutOnUI.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

/**
 * Play Games sign-in state shared by the achievements, leaderboard and video managers. A sign-in
 * gets the server token and player id through PlayGamesHelper and then registers the player with
 * the server; a sign-out tells the server and drops the local state.
 */
public class GooglePlayGamesSignIn {
    private Activity activity = null;
    /**
     * Stays empty until initialize sets it, and signIn passes it to PlayGamesHelper unchanged.
     */
    private String serverClientId = "";
    private volatile boolean connected = false;
    private volatile String token = "";
    private volatile String playerId = "";

    /**
     * Silently checks whether the player is already signed in. Returns this so calls can be chained.
     */
    public GooglePlayGamesSignIn initialize(final Activity activity, String serverClientId) {
        this.activity = activity;
        this.serverClientId = serverClientId;
        PlayGamesHelper.isAuthenticate(activity, new MocaaListener.PGSAuthenticateListener() {
            @Override
            public void onResult(MocaaResult result) {
                if (!result.isSuccess()) {
                    // A failed silent check also wipes any state left over from an earlier
                    // sign-in.
                    clear();
                    return;
                }
                PlayGamesHelper.getPlayerId(activity, new MocaaListener.PGSPlayerIdListener() {
                    @Override
                    public void onResult(MocaaResult result, String id) {
                        playerId = id;
                        // On this silent path connected can become true while token stays empty,
                        // because no server token is fetched here.
                        connected = result.isSuccess();
                    }
                });
            }
        });
        return this;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Play Games v2 signs in without an activity of its own, so no request code belongs here.
    }

    public boolean isConnected() {
        return connected;
    }

    public String getToken() {
        return token;
    }

    /**
     * Called when a Play Games screen closes or fails: drops the state if the player signed out.
     */
    public void checkSignedOutOnUI() {
        // Copied to a local so the Runnable uses the activity that was current at call time. The
        // method needs an earlier call to set the field, or it is null.
        final Activity activity = this.activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlayGamesHelper.isAuthenticate(activity, new MocaaListener.PGSAuthenticateListener() {
                    @Override
                    public void onResult(MocaaResult result) {
                        if (!result.isSuccess()) {
                            clear();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports the server's sign-in result: code 1 with player_id in the response, or an error.
     */
    public void signIn(final Activity activity, final MocaaListener.ApiListener listener) {
        this.activity = activity;
        PlayGamesHelper.signIn(activity, serverClientId, new MocaaListener.PGSSignInListener() {
            @Override
            public void onResult(MocaaResult result, String serverToken, String id) {
                if (!result.isSuccess()) {
                    clear();
                    if (listener != null)
                        listener.onResult(MocaaApiResult.resultFromError(result.getResultCode(), result.getErrorDescription()));
                    return;
                }
                // Without a current auth, empty strings are sent for the user id and token rather
                // than null.
                AuthProvider auth = MocaaSDK.getSdk().getCurrentAuth();
                PlayGameRequestFactory.makePlayGameSignInRequest(activity, serviceCode(),
                        auth == null ? "" : auth.getUserId(), auth == null ? "" : auth.getToken(activity),
                        id, serverToken, new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult apiResult) {
                        // An HTTP success whose server return code is not 1 is rewritten as an
                        // SDK_3RDPARTY_AUTH_FAILED error that carries the server response.
                        if (apiResult.isSuccess() && apiResult.getServerReturnCode() != 1) {
                            apiResult = MocaaApiResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, apiResult.getResponse());
                        }
                        if (apiResult.isSuccess()) {
                            // State is stored before the listener runs, so the listener already
                            // sees isConnected true and the new token.
                            token = serverToken;
                            playerId = id;
                            connected = true;
                        }
                        if (listener != null)
                            listener.onResult(apiResult);
                    }
                }).request();
            }
        });
    }

    public void signOut(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        // The id is saved before clear empties playerId, so the server still learns which player
        // left. Local state is dropped at once, without waiting for the server's reply.
        String id = playerId;
        clear();

        AuthProvider auth = MocaaSDK.getSdk().getCurrentAuth();
        PlayGameRequestFactory.makePlayGameSignOutRequest(activity, serviceCode(),
                auth == null ? "" : auth.getUserId(), id, listener).request();
    }

    private String serviceCode() {
        // Read from the SDK config on every call rather than stored.
        return MocaaSDK.getSdk().getConfig().getServiceCode();
    }

    private void clear() {
        connected = false;
        token = "";
        playerId = "";
    }
}
