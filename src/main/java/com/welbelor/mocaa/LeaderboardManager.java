/*
 * Shows Google Play Games leaderboards and submits scores, reporting each outcome to a
 * MocaaListener.ApiListener. initialize must run first, because getLeaderboardsClient dereferences
 * the connector and returns null while it is not connected. show keeps its listener in
 * pendingListener until the leaderboard screen returns through onActivityResult with request code
 * 2143, or the intent request fails. finishWithResult clears that listener, asks the connector to
 * check for sign-out, and delivers the code. submitScore answers its own listener directly, but a
 * disconnected client also flushes any pending show listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

public class LeaderboardManager {
    /** Google 관련 메서드를 호출한 액티비티 */
    private Activity activity = null;

    /**
     * Provides the sign-in state; it must be set through initialize before any leaderboard call.
     */
    private GooglePlayGamesSignIn connector = null;
    
    /** 리더보드 보기 API 호출시 결과를 받을 리스너 */
    private MocaaListener.ApiListener pendingListener = null;


    public LeaderboardManager() {
    }

    /**
     * Returns this so that setup can be chained; there is no null check, so a null connector fails
     * on the first leaderboard call.
     */
    public LeaderboardManager initialize(Activity activity, GooglePlayGamesSignIn googleConnector) {
        this.activity = activity;
        this.connector = googleConnector;
        return this;
    }
    
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 2143 is the request code passed to startActivityForResult in show; any result code from
        // that screen is reported as 1, and other request codes are ignored.
        if (requestCode == 2143) {
            // 리더보드UI 종료
            finishWithResult(1);
            return;
        }
    }

    public LeaderboardManager setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * @param activity 리더보드 화면을 띄울 Activity
     * @param leaderboardId 리더보드의 구글 ID
     * @param listener  리더보드 보기 창이 닫기면 결과 콜백 됨
     */
    public void show(Activity activity, String leaderboardId, MocaaListener.ApiListener listener) {
        // 1. 콜백 API 변수 저장
        this.activity = activity;
        // Replaces any earlier pending listener without calling it, so only the latest show call
        // is answered.
        this.pendingListener = listener;

        // 2. 현재 게임 리더보드 정보 페이지를 연다.
        // 구글 로그인 상태 체크
        final LeaderboardsClient leaderboardsClient = getLeaderboardsClient();
        // A disconnected connector yields null here, and the listener then gets
        // SDK_GOOGLE_PGS_CONNECTION_FAIL.
        if (leaderboardsClient == null) {
            // 현재 구글 Siginin 상태가 아님.
            finishWithResult(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
            return;
        }
        leaderboardsClient.getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // Uses the activity field, which show set before the request; a
                        // setActivity call made while the intent is loading changes which activity
                        // starts the screen.
                        LeaderboardManager.this.activity.startActivityForResult(intent, 2143);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Failing to get the intent reports the connection-fail code through the
                        // pending listener, just as a disconnected client does.
                        finishWithResult(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
                    }
                });
    }

    /**
     * @param leaderboardId 리더보드의 구글 ID
     * @param score 점수
     */
    public void submitScore(String leaderboardId, long score, final MocaaListener.ApiListener listener) {
        LeaderboardsClient leaderboardsClient = getLeaderboardsClient();
        if (leaderboardsClient == null) {
            // This reports 100602 to any pending show listener, and to the listener passed to
            // submitScore.
            finishWithResult(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
            if (listener != null) listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL));
        } else {
            // The result code is 1 when the task succeeds, and SDK_GOOGLE_PGS_CONNECTION_FAIL
            // otherwise; the failure's exception is not passed on.
            leaderboardsClient.submitScoreImmediate(leaderboardId, score)
                    .addOnCompleteListener(new OnCompleteListener<ScoreSubmissionData>() {
                        @Override
                        public void onComplete(Task<ScoreSubmissionData> task) {
                            int resultCode = task.isSuccessful() ? 1 : MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL;
                            if (listener != null) listener.onResult(MocaaApiResult.resultFromErrorCode(resultCode));
                        }
                    });
        }
    }


    private LeaderboardsClient getLeaderboardsClient() {
        // Throws if initialize was never called, because connector is still null.
        if (connector.isConnected() == false) return null;
        
        return PlayGames.getLeaderboardsClient(activity);
    }

    private void finishWithResult(int resultCode) {
        // 리더보드 API수행 대기중인 콜백 수행
        final MocaaListener.ApiListener listener = pendingListener;
        // Clearing the field before calling back means each show listener is called at most once,
        // even if a second finish follows.
        pendingListener = null;

        // Runs on every finish, whether it succeeds or fails, including finishes with no pending
        // listener.
        connector.checkSignedOutOnUI();

        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(resultCode));
        }
    }
}
