/*
 * Reports a failed player ID lookup to the signIn listener with the earlier server token, reaching
 * that listener through four parent links.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaResult;

class PlayerIdFailedTask implements Runnable {
  final PlayerIdCallback parent;
  PlayerIdFailedTask(PlayerIdCallback parent)
  {
    this.parent = parent;
  }
  public void run() {
    parent.parent.parent.parent.listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), parent.serverToken, "");
  }
}
