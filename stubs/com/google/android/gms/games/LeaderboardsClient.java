// Stand-in for Play Games Services v2's LeaderboardsClient: keeps each leaderboard's best score on PlayGames; the
// leaderboard screen is a plain Intent the caller starts for a result.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class LeaderboardsClient {
    private static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    private static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

    LeaderboardsClient() {
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        synchronized (PlayGames.class) {
            if (PlayGames.playerId == null) {
                return PlayGames.signInRequired();
            }
            return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
        }
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        synchronized (PlayGames.class) {
            if (PlayGames.playerId == null) {
                return PlayGames.signInRequired();
            }
            Long best = PlayGames.bestScores.get(leaderboardId);
            // A higher score always counts as better here, while a real leaderboard can be set so
            // that lower scores rank first.
            if (best == null || score > best) {
                PlayGames.bestScores.put(leaderboardId, score);
            }
            return Tasks.forResult(new ScoreSubmissionData());
        }
    }
}
