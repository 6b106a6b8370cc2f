/*
 * Wraps Google Play Games Services calls in static helpers that report through the SDK listener
 * types. Each helper first checks by reflection that the Play Games class is present, so a build
 * without that library lands in the catch block, which reports SDK_3RDPARTY_AUTH_FAILED. Results
 * come back through Task completion listeners. getPlayerId stores the player ID in MocaaSDK on
 * success, initialize chains isAuthenticate and then getPlayerId, and signIn hands the rest of the
 * work to PlayGamesSignInCallback.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import org.json.JSONObject;

public class PlayGamesHelper {
  final static String logTag = MocaaLog.MocaaModule.MocaaPGS.toString();

  /**
   * Class.forName throws ClassNotFoundException when the Play Games library is not on the
   * classpath; each helper runs this check before it touches any PlayGames API.
   */
  private static void checkPlayGamesAvailable() throws ClassNotFoundException {
    Class.forName("com.google.android.gms.games.PlayGames");
  }

  public static void getPlayerId(final Activity activity, MocaaListener.PGSPlayerIdListener listener) {
    try {
      MocaaLog.logDebug(logTag, "MocaaPGS.getPlayerId");

      checkPlayGamesAvailable();

      // The listener is bound to the activity, so it runs on the main thread and is removed if the
      // activity stops before the task finishes.
      PlayGames.getPlayersClient(activity).getCurrentPlayerId().addOnCompleteListener(
          activity, new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
              MocaaLog.logDebug(logTag, "MocaaPGS.getPlayerId.onComplete : " + task.isSuccessful());

              // On failure it writes a platform log entry and reports an empty player ID. On
              // success it stores the ID in MocaaSDK before calling the listener.
              if (!task.isSuccessful()) {
                MocaaSDK.getSdk().writePlatformLog("GAMESERVICE", "LOGIN", "ERROR", "pgs", 0,
                    "get player id failed", "fail", null);
                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), "");
              }
              else {
                MocaaLog.logDebug(logTag, "MocaaPGS.getPlayerId.playerId : " + task.getResult());

                MocaaSDK.getSdk().setPlayerId(task.getResult());
                listener.onResult(MocaaResult.Success, task.getResult());
              }
            }
          });

    } catch (Exception e) {
      // Exceptions thrown before the task is queued, including a missing library, are reported
      // here synchronously.
      MocaaLog.logException(logTag, e);
      if (listener != null)
        listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, e), "");
    }
  }

  public static void getServerSideToken(Activity activity, final String clientId, final MocaaListener.PGSTokenListener tokenListener) {
    try {
      checkPlayGamesAvailable();

      GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
      gamesSignInClient.requestServerSideAccess(clientId, false).addOnCompleteListener(activity, new OnCompleteListener<String>() {
        @Override
        public void onComplete(Task<String> task) {
          if (!task.isSuccessful()) {
            MocaaLog.logDebug(logTag, "PGS requestServerSideAccess task fail");
            // The client ID is attached to the failure log entry. A JSON error is swallowed so
            // that the listener is still notified.
            try {
              JSONObject json = new JSONObject();
              json.put("client_id", clientId);
              MocaaSDK.getSdk().writePlatformLog("GAMESERVICE", "LOGIN", "ERROR", "pgs", 0,
                  "server token failed", "fail", json);
            } catch (Exception e) {
            }
            if(tokenListener != null)
            {
              tokenListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), "");
            }
          } else {
            // The server auth code is returned with a fixed prefix and a hyphen; for a code abc,
            // the listener receives WZPGS-abc.
            if (tokenListener != null)
              tokenListener.onResult(MocaaResult.Success, String.format("%s-%s", "WZPGS", task.getResult()));
          }
        }
      });
    } catch (Exception e) {
      MocaaLog.logException(logTag, e);
      if(tokenListener != null)
        tokenListener.onResult(MocaaResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, e), "");
    }
  }

  public static void isAuthenticate(Activity activity, MocaaListener.PGSAuthenticateListener listener) {
    try {
      checkPlayGamesAvailable();

      PlayGames.getGamesSignInClient(activity).isAuthenticated().addOnCompleteListener(activity,
          new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
              // A failed task and a result that is not authenticated both map to
              // SDK_3RDPARTY_AUTH_FAILED; only the failed task is also written to the platform
              // log.
              if (!task.isSuccessful()) {
                MocaaLog.logDebug(logTag, "PGS isAuthenticated task fail");
                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
                MocaaSDK.getSdk().writePlatformLog("GAMESERVICE", "LOGIN", "ERROR", "pgs", 0,
                    "isAuth task failed", "fail", null);
              } else if (!task.getResult().isAuthenticated()) {
                MocaaLog.logDebug(logTag, "PGS isAuthenticated false");
                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
              } else {
                listener.onResult(MocaaResult.Success);
              }
            }
          });
    } catch (Exception e) {
      MocaaLog.logException(logTag, e);
      if(listener != null)
        listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, e));
    }
  }

  public static void signIn(Activity activity, String clientId, MocaaListener.PGSSignInListener listener) {
    try {
      checkPlayGamesAvailable();

      GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
      // Checks the current authentication first. PlayGamesSignInCallback then either fetches the
      // token and player ID directly or starts the interactive sign-in.
      gamesSignInClient.isAuthenticated().addOnCompleteListener(
          new PlayGamesSignInCallback(activity, clientId, listener, gamesSignInClient)
      );
    } catch (ClassNotFoundException e) {
      MocaaLog.logWarn(logTag, e.toString());
      if(listener != null)
        listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, e), "", "");
    } catch (Exception e) {
      MocaaLog.logException(logTag, e);
      if(listener != null)
        listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, e), "", "");
    }
  }

  /**
   * When success is false, it clears the player ID and reports SDK_GOOGLE_PGS_CONNECTION_FAIL
   * without calling Play Games. Otherwise the player must be authenticated and have a readable
   * player ID. An authentication failure clears the ID, a player ID failure leaves it as it was,
   * both report the same error, and success reports 1.
   */
  static void initialize(final Activity activity, boolean success, final MocaaListener.Listener listener) {
    MocaaLog.logDebug(logTag, "MocaaPGS.initialize");

    if (!success){
      MocaaSDK.getSdk().setPlayerId("");
      listener.onResult(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
      return;
    }

    isAuthenticate(activity, new MocaaListener.PGSAuthenticateListener() {
      @Override
      public void onResult(MocaaResult result) {
        MocaaLog.logDebug(logTag, "MocaaPGS.initialize");

        if (!result.isSuccess()) {
          MocaaSDK.getSdk().setPlayerId("");
          listener.onResult(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
          return;
        }

        getPlayerId(activity, new MocaaListener.PGSPlayerIdListener() {
          @Override
          public void onResult(MocaaResult result, String playerId) {
            if (result.isSuccess()) {
              MocaaSDK.getSdk().setPlayerId(playerId);
              listener.onResult(1);
            } else {
              listener.onResult(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
            }
          }
        });
      }
    });
  }
}
