/*
 * Reports code 100201 with an empty token and player ID when the interactive sign-in task failed.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaResult;

class SignInFailedTask implements Runnable {
  final SignInCompleteCallback parent;
  SignInFailedTask(SignInCompleteCallback parent)
  {
    this.parent = parent;
  }
  public void run() {
    parent.parent.listener.onResult(MocaaResult.resultFromErrorCode(100201), "", "");
  }
}
