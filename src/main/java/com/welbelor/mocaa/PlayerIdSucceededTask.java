/*
 * Stores the player ID in MocaaSDK, then gives the signIn listener success with the server token
 * and the player ID; it runs on the sign-in executor.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaResult;

class PlayerIdSucceededTask implements Runnable {
  final PlayerIdCallback parent;
  final String playerId;
  PlayerIdSucceededTask(PlayerIdCallback parent, String playerId)
  {
    this.parent = parent;
    this.playerId = playerId;
  }
  public void run() {
    MocaaSDK.getSdk().setPlayerId(playerId);
    parent.parent.parent.parent.listener.onResult(MocaaResult.Success, parent.serverToken, playerId);
  }
}
