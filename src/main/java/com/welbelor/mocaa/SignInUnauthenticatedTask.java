/*
 * Reports code 100201 with an empty token and player ID when the sign-in completed but the player
 * is not authenticated.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaResult;

class SignInUnauthenticatedTask implements Runnable {
  final SignInCompleteCallback parent;
  SignInUnauthenticatedTask(SignInCompleteCallback parent)
  {
    this.parent = parent;
  }
  public void run() {
    parent.parent.listener.onResult(MocaaResult.resultFromErrorCode(100201), "", "");
  }
}
