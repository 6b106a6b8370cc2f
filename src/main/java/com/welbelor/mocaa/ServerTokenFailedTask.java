/*
 * Reports a failed server token request to the signIn listener with an empty token and player ID;
 * it runs on the sign-in executor.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaResult;

class ServerTokenFailedTask implements Runnable {
  final ServerTokenCallback parent;
  ServerTokenFailedTask(ServerTokenCallback parent)
  {
    this.parent = parent;
  }
  public void run() {
    parent.parent.parent.listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), "", "");
  }
}
