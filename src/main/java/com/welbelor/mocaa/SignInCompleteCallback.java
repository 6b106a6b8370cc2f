/*
 * Handles the result of the interactive Play Games sign-in on the sign-in executor. A failed task,
 * an unauthenticated result or an exception each queue a task that reports code 100201. On success
 * it requests the server token with ServerTokenCallback, which reaches the same executor through
 * this object.
 */
package com.welbelor.mocaa;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutorService;

class SignInCompleteCallback implements OnCompleteListener<AuthenticationResult> {
  final PlayGamesSignInCallback parent;
  /**
   * The single-thread executor created in PlayGamesSignInCallback; every later task in this chain
   * is submitted here.
   */
  final ExecutorService executor;

  SignInCompleteCallback(PlayGamesSignInCallback parent, ExecutorService executor) {
    this.parent = parent;
    this.executor = executor;
  }

  @Override
  public void onComplete(Task<AuthenticationResult> task) {
    try {
      if (!task.isSuccessful()) {
        MocaaLog.logDebug(PlayGamesHelper.logTag, "PGS signIn task fail");
        executor.submit(new SignInFailedTask(SignInCompleteCallback.this));
      } else if (!task.getResult().isAuthenticated()) {
        MocaaLog.logDebug(PlayGamesHelper.logTag, "PGS signIn false");
        executor.submit(new SignInUnauthenticatedTask(SignInCompleteCallback.this));
      } else {
        PlayGamesHelper.getServerSideToken(parent.activity, parent.clientId, new ServerTokenCallback(SignInCompleteCallback.this));
      }
    } catch (Exception e) {
      executor.submit(new SignInExceptionTask(SignInCompleteCallback.this));
    }

  }
}
