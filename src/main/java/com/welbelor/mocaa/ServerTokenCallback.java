/*
 * Handles the server token in the interactive sign-in chain. A failure is queued on the sign-in
 * executor; a success goes on to fetch the player ID, and PlayerIdCallback keeps the token for the
 * final result.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class ServerTokenCallback implements MocaaListener.PGSTokenListener {
  final SignInCompleteCallback parent;
  ServerTokenCallback(SignInCompleteCallback parent){
    this.parent = parent;
  }
  public void onResult(MocaaResult result, String serverToken)
  {
    if (!result.isSuccess()) {
      parent.executor.submit(new ServerTokenFailedTask(ServerTokenCallback.this));
      return;
    }
    else {
      PlayGamesHelper.getPlayerId(parent.parent.activity, new PlayerIdCallback(ServerTokenCallback.this, serverToken));
    }
  }
}
