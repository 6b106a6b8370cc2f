/*
 * Continues signIn once the current authentication check finishes. An authenticated player goes
 * straight to the server token and then the player ID, with results delivered on activity-bound
 * callbacks. Otherwise it starts the interactive sign-in on a new single-thread executor, and
 * SignInCompleteCallback carries the chain on that executor, where the final listener call is also
 * made.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class PlayGamesSignInCallback implements OnCompleteListener<AuthenticationResult> {
  final Activity activity;
  final String clientId;
  final MocaaListener.PGSSignInListener listener;
  final GamesSignInClient signInClient;

  PlayGamesSignInCallback(Activity activity, String clientId, MocaaListener.PGSSignInListener listener, GamesSignInClient signInClient) {
    this.activity = activity;
    this.clientId = clientId;
    this.listener = listener;
    this.signInClient = signInClient;
  }

  @Override
  public void onComplete(Task<AuthenticationResult> task) {
    // A failed check is handled like an unauthenticated player and leads to the interactive
    // sign-in.
    if (task.isSuccessful() && task.getResult().isAuthenticated()) {
      PlayGamesHelper.getServerSideToken(activity, clientId, new MocaaListener.PGSTokenListener() {
        @Override
        public void onResult(MocaaResult result, final String serverToken) {
          if (!result.isSuccess()) {
            MocaaLog.logDebug(PlayGamesHelper.logTag, "PGS signIn > getServerSideToken fail");
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), "", "");
          } else {
            PlayGamesHelper.getPlayerId(activity, new MocaaListener.PGSPlayerIdListener() {
              @Override
              public void onResult(MocaaResult result, final String playerId) {
                if (!result.isSuccess()) {
                  MocaaLog.logDebug(PlayGamesHelper.logTag, "PGS signIn > getPlayerId fail");
                  // When only the player ID lookup fails, the server token already obtained is
                  // still passed along with the error.
                  listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), serverToken, "");
                } else {
                  MocaaSDK.getSdk().setPlayerId(playerId);
                  listener.onResult(MocaaResult.Success, serverToken, playerId);
                }
              }
            });
          }
        }
      });
    } else {
      // The executor is created for each sign-in and handed to SignInCompleteCallback, so every
      // step queued after the sign-in shares one thread.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      signInClient.signIn().addOnCompleteListener(executor, new SignInCompleteCallback(this, executor));
    }
  }
}
