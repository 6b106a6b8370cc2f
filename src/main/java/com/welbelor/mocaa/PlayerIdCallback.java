/*
 * Receives the player ID for the interactive sign-in chain and queues the final outcome on the
 * sign-in executor, together with the server token obtained earlier.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class PlayerIdCallback implements MocaaListener.PGSPlayerIdListener {
  final ServerTokenCallback parent;
  final String serverToken;
  PlayerIdCallback(ServerTokenCallback parent, String serverToken)
  {
    this.parent = parent;
    this.serverToken = serverToken;
  }
  public void onResult(MocaaResult result, final String playerId)
  {
    if (!result.isSuccess()) {
      // parent.parent is the SignInCompleteCallback that owns the executor.
      parent.parent.executor.submit(new PlayerIdFailedTask(PlayerIdCallback.this));
      return;
    }
    else {
      parent.parent.executor.submit(new PlayerIdSucceededTask(PlayerIdCallback.this, playerId));
    }
  }
}
