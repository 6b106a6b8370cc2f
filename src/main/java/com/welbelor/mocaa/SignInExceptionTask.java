/*
 * Reports code 100201 with an empty token and player ID when handling the sign-in result threw an
 * exception.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaResult;

class SignInExceptionTask implements Runnable {
  final SignInCompleteCallback parent;
  SignInExceptionTask(SignInCompleteCallback parent)
  {
    this.parent = parent;
  }
  public void run() {
    parent.parent.listener.onResult(MocaaResult.resultFromErrorCode(100201), "", "");
  }
}
