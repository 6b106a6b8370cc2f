// Stand-in for Play Games Services v2's ScoreSubmissionData: what one score submission recorded.
package com.google.android.gms.games.leaderboard;

public final class ScoreSubmissionData {
    private final String leaderboardId;
    private final String playerId;
    private final long score;
    private final boolean newBest;

    public ScoreSubmissionData(String leaderboardId, String playerId, long score, boolean newBest) {
        this.leaderboardId = leaderboardId;
        this.playerId = playerId;
        this.score = score;
        this.newBest = newBest;
    }

    @Override
    public String toString() {
        return "ScoreSubmissionData{leaderboardId=" + leaderboardId + ", playerId=" + playerId + ", score=" + score
                + ", newBest=" + newBest + "}";
    }
}
