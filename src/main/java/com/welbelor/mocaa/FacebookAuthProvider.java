/*
 * Signs players in through the Facebook SDK and adds Graph requests and game request dialogs on
 * top of the AuthProvider base. login registers a LoginManager callback and drops an expired
 * cached token. It then reuses a current token, reports 100205 when persistent login is set, or
 * opens the Facebook login UI. Both success paths end in fetchProfile, which loads id, email and
 * name, stores them and only then answers the listener. The static CallbackManager created in
 * initialize serves both the login callback and the game request dialog, and onActivityResult must
 * forward activity results to it for either to finish. updateStatus derives the auth status from
 * the SDK's current access token.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuthProvider extends AuthProvider {
    /**
     * Static, so all instances share one manager; it stays null until initialize runs, which
     * onActivityResult checks for.
     */
    private static CallbackManager callbackManager;

    private Activity activity;

    /**
     * Set when login starts so that onSuccess fetches a profile only for a login this provider is
     * still waiting on; every outcome clears it.
     */
    private boolean awaitingLogin = false;

    /**
     * A field initializer, so the SDK config is read when the provider is constructed and must
     * already exist then.
     */
    private ArrayList<String> permissions = MocaaSDK.getSdk().getConfig().getFBDefaultPermission();

    FacebookAuthProvider() {
    }

    @Override
    public void initialize(Activity activity){
        super.initialize(activity);
        this.activity = activity;
        setAuthType(LoginProviderType.FACEBOOK);
        List<String> list = new ArrayList<String>();
        list.add("com.example.facebook");
        list.add("com.facebook.katana");
        list.add("com.facebook.orca");
        list.add("com.facebook.android");
        super.setAppList(list);

        // This writes the static field, so a later initialize on any instance replaces the manager
        // that earlier callbacks were registered on.
        this.callbackManager = CallbackManager.Factory.create();
        // Computes status from whatever token the Facebook SDK already holds, so a previous
        // session shows as Authenticated or Expired straight away.
        updateStatus(activity);
    }

    @Override
    public void setupParams(JSONObject param){
    }

    @Override
    public void release(){
        super.release();
    }

    @Override
    public boolean canDisconnect() {
        return true;
    }

    /**
     * Runs a Graph GET for graphPath with the current token, asynchronously. On success the
     * response JSON is wrapped as an HTTP 200 result. Any Graph error becomes 100201, and the
     * Facebook error code and message appear only in the debug log.
     */
    public void getGraphRequest(final Activity activity, final String graphPath, final MocaaListener.ApiListener listener) {
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), graphPath, new GraphRequest.Callback(){
            public void onCompleted(GraphResponse res) {
                if (res.getError() == null) {
                    MocaaLog.logDebug(TAG, "GraphRequest.newGraphPathRequest graph=" + graphPath);
                    MocaaApiResult result = MocaaApiResult.resultFromHttpResult(HttpURLConnection.HTTP_OK, res.getJSONObject().toString(), null);
                    listener.onResult(result);
                } else {
                    MocaaLog.logDebug(TAG, "GraphRequest.newGraphPathRequest graph=" + graphPath + " errorCode=" + res.getError().getErrorCode() + " errorMessage=" + res.getError().getErrorMessage());
                    listener.onResult( MocaaApiResult.resultFromErrorCode(100201));
                }
            }
        });
        Bundle params = new Bundle();
        // Asks Graph for a JSON answer rather than a redirect, since the success path reads
        // getJSONObject.
        params.putBoolean("redirect", false);
        request.setParameters(params);
        request.executeAsync();
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        awaitingLogin = true;

        // Registered before any login UI opens, so the result delivered through onActivityResult
        // finds this handler.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // Reading and clearing the flag together means that a success arriving after this
                // login was already answered, for example by the cached-token path, does not fetch
                // the profile again.
                boolean shouldCallback = awaitingLogin;
                awaitingLogin = false;

                if (shouldCallback) {
                    fetchProfile(activity, loginResult.getAccessToken(), listener);
                }
            }

            @Override
            public void onCancel() {
                awaitingLogin = false;
                // The error log records the lowercased provider key, code 0 and kind "cancel"; the
                // listener gets 100202 and no user data.
                setErrorLogData(getAuthType().getLoginTypeKeyName().toLowerCase(), 0, "user cancel", "cancel", null);
                listener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
            }

            @Override
            public void onError(FacebookException error) {
                awaitingLogin = false;

                // An operation-cancelled exception is reported as 100202, like onCancel; any other
                // Facebook error becomes 100201 and is logged as "fail".
                boolean isCanceled = (error instanceof FacebookOperationCanceledException);
                MocaaLog.logError(TAG, error.getLocalizedMessage());
                setErrorLogData(getAuthType().getLoginTypeKeyName().toLowerCase(), 0, error.getMessage(), isCanceled ? "cancel" : "fail", null);
                listener.onResult( MocaaAuthResult.resultFromError(isCanceled ? 100202 : 100201, error), null, null, null );
            }
        });

        AccessToken oldToken = AccessToken.getCurrentAccessToken();

        // An expired cached token is logged out first, so the check below sees null and no dead
        // token is passed to fetchProfile.
        if (oldToken != null) {
            if (oldToken.isExpired()) {
                LoginManager.getInstance().logOut();
            }
        }

        AccessToken token = AccessToken.getCurrentAccessToken();
        // With a valid token the UI is skipped and the profile is loaded at once; awaitingLogin is
        // cleared so that a late LoginManager success is not treated as this login.
        if (token != null) {
            awaitingLogin = false;
            fetchProfile(activity, token, listener);
        } else {
            // With persistent login set and no token, no UI is shown and the caller gets 100205
            // with no user data.
            if (getPersistLogin()) {
                awaitingLogin = false;
                listener.onResult(MocaaAuthResult.resultFromErrorCode(100205), null, null, null);
            } else {
                // The result comes back through onActivityResult to callbackManager and then to
                // the callback registered above.
                LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
            }
        }
    }

    @Override
    public void logout(final Activity activity, final MocaaListener.LogoutResultListener listener){
        // With no current token the caller gets 100201 "Session Already closed"; otherwise the
        // session ends locally, the stored user info is cleared and the status is recomputed,
        // which gives Initialized.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if(token != null){
            LoginManager.getInstance().logOut();
            clearUserInfo();
            updateStatus(activity);
            listener.onResult(MocaaAuthResult.resultFromSuccess());
        }else{
            listener.onResult(MocaaAuthResult.resultFromError(100201, "Session Already closed"));
        }
    }

    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener){
        // Takes exactly the same steps as logout; nothing here revokes permissions on the Facebook
        // side.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if(token != null){
            LoginManager.getInstance().logOut();
            clearUserInfo();
            updateStatus(activity);
            listener.onResult(MocaaAuthResult.resultFromSuccess());
        }else{
            listener.onResult(MocaaAuthResult.resultFromError(100201, "Session Already closed"));
        }
    }

    @Override
    public void updateStatus(Activity activity){
        AccessToken token = AccessToken.getCurrentAccessToken();

        if(token == null){
            setStatus(AuthStatus.Initialized);
        }else{
            if(token.isExpired()){
                setStatus(AuthStatus.Expired);
            }else{
                setStatus(AuthStatus.Authenticated);
            }
        }
    }

    @Override
    public String getToken(Context mContext){
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Returns an empty string rather than null when there is no token.
        return token != null ? token.getToken() : "";
    }

    @Override
    public String getPartnerCode() {return "PTN002";}


    /**
     * filtersType 1 or 2 selects a recipient filter, and any other value leaves the content
     * without one. A successful send is reported as an HTTP 200 result whose JSON holds the
     * request id and comma-joined recipients, for example
     * {"requestid":"123","RequestRecipients":"a,b"}.
     */
    public void showGameRequestDialog(Activity activity, String title, String msg, int filtersType, final MocaaListener.ApiListener listener) {
        final GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);
        gameRequestDialog.registerCallback(callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        String id = result.getRequestId();
                        List<String> requestRecipients = result.getRequestRecipients();
                        JSONObject retInfo = new JSONObject();
                        try {
                            retInfo.put("requestid", id);
                            retInfo.put("RequestRecipients", TextUtils.join(",", requestRecipients));
                        }catch(JSONException e) {}
                        MocaaLog.logDebug(TAG, "GameRequestDialog onSuccess return=" + retInfo.toString());
                        MocaaApiResult result2 = MocaaApiResult.resultFromHttpResult(HttpURLConnection.HTTP_OK, retInfo.toString(), null);
                        listener.onResult(result2);
                    }

                    public void onCancel() {
                        MocaaLog.logDebug(TAG, "GameRequestDialog onCancel");
                        listener.onResult(MocaaApiResult.resultFromErrorCode(100202));
                    }

                    public void onError(FacebookException e) {
                        MocaaLog.logDebug(TAG, "GameRequestDialog onError error=" + e.getMessage());
                        // A dialog failure is reported as 100205, a code that login uses for the
                        // persistent-login case rather than for errors.
                        listener.onResult(MocaaApiResult.resultFromError(100205, e));
                    }


                });

        GameRequestContent.Builder builder = new GameRequestContent.Builder().setTitle(title).setMessage(msg);
        switch (filtersType) {
            case 1:
                builder.setFilters(GameRequestContent.Filters.APP_USERS); //이걸 쓰면 앱 기설치 유저만
                break;

            case 2:
                builder.setFilters(GameRequestContent.Filters.APP_NON_USERS); //이건 비기설치 유저만 초대 Dialog에 나옴
                break;
        }
        gameRequestDialog.show(builder.build());
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent){
        // Before initialize has run the manager is null, and activity results are dropped.
        if(callbackManager != null){
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Sends a Graph /me request for the fields id, email and name. optString yields an empty
     * string for a missing field, so a profile without an email stores "" for it.
     */
    private void fetchProfile(final Activity activity, AccessToken token, final MocaaListener.LoginResultListener listener){
        GraphRequest request = GraphRequest.newMeRequest(
            token, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject user, GraphResponse response) {
                    if (user != null) {
                        setUserId(user.optString("id"));
                        setEmail(user.optString("email"));
                        setDisplayName(user.optString("name"));
                        // Status is recomputed from the SDK's current token before the listener
                        // runs, so callers see it already updated inside onResult.
                        updateStatus(activity);
                        listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                    }
                    else
                    {
                        // With no user object the Facebook session is logged out, so the next
                        // login cannot reuse the token that just failed.
                        LoginManager.getInstance().logOut();
                        setErrorLogData(getAuthType().getLoginTypeKeyName().toLowerCase(), 0, "facebook request profile : user is null", "fail", null);
                        listener.onResult(MocaaAuthResult.resultFromErrorCode(100201), null, null, null);
                    }
                }
            });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, email, name");
        request.setParameters(parameters);

        request.executeAsync();
    }
}
