// Stand-in for Play Games Services v2's ScoreSubmissionData: the answer to a score submission (the SDK reads nothing of it).
package com.google.android.gms.games.leaderboard;

/**
 * None of the real class's submission results are carried here.
 */
public final class ScoreSubmissionData {
}
