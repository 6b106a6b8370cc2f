// Stand-in for Play Games Services v2's PlayGames: hands out the clients, which work on the in-memory state kept here
// (signed-in player, achievements, leaderboard bests). No player set = not signed in.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayGames {
    static final int DEFAULT_TOTAL_STEPS = 100;
    static String playerId;
    static String serverAuthCode;
    // achievement id -> {current steps, total steps}; unlocked when current reaches total
    static final Map<String, int[]> achievements = new LinkedHashMap<>();
    static final Map<String, Long> bestScores = new HashMap<>();

    private PlayGames() {
    }

    /** Signs a player in (null playerId signs out); serverAuthCode is what requestServerSideAccess hands out. */
    public static synchronized void setSignedInPlayer(String playerId, String serverAuthCode) {
        PlayGames.playerId = playerId;
        PlayGames.serverAuthCode = serverAuthCode;
    }

    /** Declares an achievement with its total steps (achievements first used without this get 100). */
    public static synchronized void setAchievementTotalSteps(String achievementId, int totalSteps) {
        achievement(achievementId)[1] = totalSteps;
    }

    /** The best score submitted to a leaderboard, null if none. */
    public static synchronized Long getBestScore(String leaderboardId) {
        return bestScores.get(leaderboardId);
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    static int[] achievement(String achievementId) {
        int[] a = achievements.get(achievementId);
        if (a == null) {
            a = new int[]{0, DEFAULT_TOTAL_STEPS};
            achievements.put(achievementId, a);
        }
        return a;
    }

    static <T> Task<T> signInRequired() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
