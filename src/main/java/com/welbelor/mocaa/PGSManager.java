/*
 * Bundles a Google Play Games sign-in helper with achievements, leaderboard and video capture
 * managers, all created with the object. initialize sets up sign-in first and then passes that
 * same sign-in object to the other three, so all of them share one sign-in. onActivityResult
 * forwards each activity result to all four in the same order. Both methods return this so calls
 * can be chained.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

public class PGSManager {
    private GooglePlayGamesSignIn mSignIn = new GooglePlayGamesSignIn();
    private AchievementsManager mAchievements = new AchievementsManager();
    private LeaderboardManager mLeaderboard = new LeaderboardManager();
    private VideoCaptureController mVideos = new VideoCaptureController();

    public AchievementsManager getAchievements() {
        return mAchievements;
    }

    public LeaderboardManager getLeaderboard() {
        return mLeaderboard;
    }

    public GooglePlayGamesSignIn getSignIn() {
        return mSignIn;
    }

    public VideoCaptureController getVideos() {
        return mVideos;
    }

    public PGSManager initialize(Activity context, String googleServerClientId) {
        mSignIn.initialize(context, googleServerClientId);
        mAchievements.initialize(context, mSignIn);
        mLeaderboard.initialize(context, mSignIn);
        mVideos.initialize(context, mSignIn);
        return this;
    }

    public PGSManager onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mSignIn.onActivityResult(activity, requestCode, resultCode, data);
        mAchievements.onActivityResult(activity, requestCode, resultCode, data);
        mLeaderboard.onActivityResult(activity, requestCode, resultCode, data);
        mVideos.onActivityResult(activity, requestCode, resultCode, data);

        return this;
    }
}
