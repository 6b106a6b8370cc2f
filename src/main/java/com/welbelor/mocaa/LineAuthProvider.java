/*
 * Signs users in through the LINE SDK and reports the outcome to one pending login listener. login
 * either reuses a cached LINE access token and loads the profile in a background task, or starts
 * the LINE login activity with request code 1, whose result arrives in onActivityResult. Both
 * paths end in notifyLoginResult, which calls the listener once and then clears it. One
 * LineApiClient is shared through a static field; login builds it and release drops it, and
 * updateStatus looks only at whether that client exists.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.Arrays;

public class LineAuthProvider extends AuthProvider {

  /**
   * Static, so every instance shares one client. It is built with the channel ID of whichever
   * instance logs in first, and it stays until release sets it back to null.
   */
  private static LineApiClient lineClient = null;
  private static String logTag = "WZAuthForLine";
  /**
   * Holds the listener for the login in progress; notifyLoginResult clears it after one call, so
   * any later notification for the same login is dropped.
   */
  private MocaaListener.LoginResultListener loginListener = null;
  private final String channelId;
  /**
   * Empty while signed out. It is filled from the cached token in login or from the login result,
   * and getToken returns it.
   */
  private String accessToken = "";

  LineAuthProvider(String channelId) {
    this.channelId = channelId;
  }

  private void clearLoginListener() {
    loginListener = null;
  }

  /**
   * The network call runs in doInBackground. Any exception there, including missing response data,
   * makes the result false, so onPostExecute on the main thread reports code 100201 with that
   * exception instead of success code 1.
   */
  private void fetchProfile() {
    new AsyncTask<Void, Void, Boolean>() {

      Exception error;

      @Override
      protected Boolean doInBackground(Void... params) {

        boolean result = true;
        String user_id;
        String displayName;

        try {
          LineApiResponse<LineProfile> lineAPIResponse = lineClient.getProfile();


          displayName = lineAPIResponse.getResponseData().getDisplayName();
          user_id = lineAPIResponse.getResponseData().getUserId().toString();

          setUserId(user_id);
          setDisplayName(displayName);

        } catch (Exception e) {
          result = false;
          MocaaLog.logException(logTag, "Line getProfile Exception:" + e.getMessage());
          error = e;
        }

        return result;
      }

      @Override
      protected void onPostExecute(Boolean result) {

        MocaaLog.logDebug(logTag, "Line getProfile onPostExecute:" + result);

        if (result) {
          notifyLoginResult(true, 1, null);
        } else {
          notifyLoginResult(false, 100201, error);
        }
      }

    }.execute();
  }

  @Override
  public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {

    new AsyncTask<Void, Void, Boolean>() {

      Exception error;

      @Override
      protected Boolean doInBackground(Void... params) {

        boolean result = true;

        try {

          // User info and token are reset only if the SDK logout does not throw; if it throws, the
          // old values stay and the listener gets code 100201.
          lineClient.logout();

          clearUserInfo();
          accessToken = "";
          updateStatus(activity);

        } catch (Exception e) {
          result = false;
          MocaaLog.logException(logTag, "Line disconnect Exception:" + e.getMessage());
          error = e;
        }

        return result;
      }

      @Override
      protected void onPostExecute(Boolean result) {

        MocaaLog.logDebug(logTag, "Line disconnect onPostExecute:" + result);

        if (result) {
          listener.onResult(MocaaAuthResult.resultFromSuccess());
        } else {
          listener.onResult(MocaaAuthResult.resultFromError(100201, error));
        }
      }
    }.execute();
  }

  @Override
  public String getToken(Context context) {
    return accessToken;
  }

  @Override
  public void initialize(Activity activity) {
    super.initialize(activity);

    setAuthType(LoginProviderType.LINE);
    updateStatus(activity);
  }

  @Override
  public void login(Activity activity, MocaaListener.LoginResultListener listener) {

    loginListener = listener;

    try {

      // Built only on the first login; later calls reuse the static client, even from an instance
      // created with another channel ID.
      if (lineClient == null) {
        LineApiClientBuilder apiClientBuilder = new LineApiClientBuilder(activity, channelId);
        lineClient = apiClientBuilder.build();
      }

      LineAccessToken accessToken = null;
      boolean needAuth = true;

      // A cached token skips the login screen, and fetchProfile then delivers the result to
      // loginListener. If the lookup fails or the token string is null, needAuth stays true and
      // the LINE login activity starts.
      if (lineClient.getCurrentAccessToken().isSuccess()) {
        accessToken = lineClient.getCurrentAccessToken().getResponseData();

        String token = accessToken.getTokenString();

        if (token != null) {
          this.accessToken = token;
          needAuth = false;
          fetchProfile();
        }
      }

      if (needAuth) {
        // call line sdk login activity
        Scope[] scope = new Scope[]{Scope.PROFILE};
        Intent loginIntent = LineLoginApi.getLoginIntent(
          activity,
          channelId,
          new LineAuthenticationParams.Builder().scopes(Arrays.asList(scope)).build());
        loginIntent.setPackage(activity.getPackageName()); // NOTE 빌드시 적용될 패키지의 기준으로 설정하도록 합니다.
        // Request code 1 must match the check in onActivityResult, which ignores every other code.
        activity.startActivityForResult(loginIntent, 1);
      }

    } catch (Exception e) {
      // Any exception from building the client or starting the activity is reported at once with
      // code 100201.
      notifyLoginResult(false, 100201, e);
    }
  }

  @Override
  public void logout(final Activity activity, final MocaaListener.LogoutResultListener listener) {

    new AsyncTask<Void, Void, Boolean>() {

      Exception error;

      @Override
      protected Boolean doInBackground(Void... params) {

        boolean result = true;

        try {

          lineClient.logout();

          clearUserInfo();
          accessToken = "";
          updateStatus(activity);

        } catch (Exception e) {
          result = false;
          MocaaLog.logException(logTag, "Line Logout Exception:" + e.getMessage());
          error = e;
        }

        return result;
      }

      @Override
      protected void onPostExecute(Boolean result) {

        MocaaLog.logDebug(logTag, "Line Logout onPostExecute:" + result);

        if (result) {
          listener.onResult(MocaaAuthResult.resultFromSuccess());
        } else {
          listener.onResult(MocaaAuthResult.resultFromError(100201, error));
        }
      }
    }.execute();
  }

  @Override
  public void onActivityResult(Activity activity, final int requestCode, int resultCode, Intent data) {

    if (requestCode != 1) {
      return;
    }

    LineLoginResult loginResult = LineLoginApi.getLoginResultFromIntent(data);

    // SUCCESS takes the profile and token directly from the login result, so no profile request is
    // made. CANCEL reports code 100202 with a fixed message, and any other response code reports
    // 100201 with the SDK error data as text.
    switch (loginResult.getResponseCode()) {
      case SUCCESS:

        setDisplayName(loginResult.getLineProfile().getDisplayName());
        setUserId(loginResult.getLineProfile().getUserId());

        this.accessToken = loginResult.getLineCredential().getAccessToken().getTokenString();

        notifyLoginResult(true, 1, null);
        break;

      case CANCEL:
        notifyLoginResult(false, 100202, "LINE Login Canceled by user!!");
        break;

      default:
        notifyLoginResult(false, 100201, "Login FAILED! : " + loginResult.getErrorData().toString());
    }
  }

  @Override
  public void release() {

    super.release();

    // Clearing the static client affects every instance: updateStatus then reports Initialized,
    // and the next login builds a new client.
    if (lineClient != null)
      lineClient = null;
  }

  @Override
  public void updateStatus(final Activity activity) {

    // Status depends only on whether the shared client exists, not on accessToken or the stored
    // user info.
    if (lineClient != null)
      setStatus(AuthStatus.Authenticated);
    else
      setStatus(AuthStatus.Initialized);
  }

  /**
   * On success the listener gets the user ID, email and display name from the base class. On
   * failure it gets the error code with extraData (an exception or a message) and null user
   * fields. The listener is cleared either way, so a call with no pending login does nothing.
   */
  private void notifyLoginResult(boolean success, int error, Object extraData) {

    if (loginListener != null) {
      if (success)
        loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
      else
        loginListener.onResult(MocaaAuthResult.resultFromError(error, extraData), null, null, null);
    }

    clearLoginListener();
  }

  @Override
  public String getPartnerCode() {
    return "PTN011";
  }

  @Override
  public boolean canDisconnect() {
    return false;
  }
}
