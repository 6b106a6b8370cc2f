// Stand-in for Play Games Services v2's PlayersClient: the id of the player set on PlayGames.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayersClient {
    PlayersClient() {
    }

    public Task<String> getCurrentPlayerId() {
        synchronized (PlayGames.class) {
            return PlayGames.playerId == null ? PlayGames.<String>signInRequired() : Tasks.forResult(PlayGames.playerId);
        }
    }
}
