// Stand-in for Play Games Services v2's GamesSignInClient: answers from the player set on PlayGames (no UI; with no
// player set, signIn ends unauthenticated).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        synchronized (PlayGames.class) {
            return Tasks.forResult(new AuthenticationResult(PlayGames.playerId != null));
        }
    }

    public Task<AuthenticationResult> signIn() {
        // No sign-in screen is shown and no one is signed in, unlike the real call, which prompts
        // the player.
        return isAuthenticated();
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        synchronized (PlayGames.class) {
            if (PlayGames.playerId == null || PlayGames.serverAuthCode == null) {
                return PlayGames.signInRequired();
            }
            return Tasks.forResult(PlayGames.serverAuthCode);
        }
    }
}
