/*
 * Wraps the Play Games achievements client for one activity and reports each outcome to a listener
 * as a result code. initialize must run first, because every call goes through
 * getAchievementsClient, which reads the stored sign-in helper and activity and yields null when
 * not connected. incrementSteps, setSteps and unlock share runClientTask, which maps task success
 * to code 1 and any failure, or a missing client, to the connection-fail error. show is the only
 * stateful path: it stores the activity and listener, then launches the Play Games screen with
 * request code 2142. finishWithResult reports once, either when the launch fails or when
 * onActivityResult sees that code.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;

public class AchievementsManager {
    private Activity activity = null;
    private GooglePlayGamesSignIn signInHelper = null;
    /**
     * Pending callback for show only. finishWithResult clears it before calling it, so each show
     * reports at most once, and a second show before the first finishes replaces it.
     */
    private MocaaListener.ApiListener listener = null;

    public void incrementSteps(final String achievementId, final int steps, MocaaListener.ApiListener listener) {
        this.runClientTask(listener, new ClientTask<Boolean>() {
            public Task<Boolean> onExecute(AchievementsClient client) {
                return client.incrementImmediate(achievementId, steps);
            }
        });
    }

    public AchievementsManager initialize(Activity activity, GooglePlayGamesSignIn signInHelper) {
        this.activity = activity;
        this.signInHelper = signInHelper;
        return this;
    }

    /**
     * When not connected, the listener gets the error code and an empty list. Otherwise it gets
     * code 1 with every achievement copied out of the buffer, and a successful load whose data is
     * null also gives code 1 with an empty list. Passing true to load forces a fresh fetch instead
     * of cached data.
     */
    public void load(Activity activity, final MocaaListener.LoadAchievementsListener loadListener) {
        AchievementsClient achievementsClient = getAchievementsClient();
        if (achievementsClient == null) {
            if (loadListener != null) {
                loadListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL), new ArrayList<>());
                return;
            }
            return;
        }
        achievementsClient.load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
                AchievementBuffer buffer = task.isSuccessful() ? task.getResult().get() : null;
                int resultCode = task.isSuccessful() ? 1 : MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL;
                ArrayList<Achievement> resultList = new ArrayList<>();
                if (buffer != null) {
                    for (Achievement achievement : buffer) {
                        resultList.add(achievement);
                    }
                }
                if (loadListener != null) {
                    loadListener.onResult(MocaaResult.resultFromErrorCode(resultCode), resultList);
                }
                if (buffer != null) {
                    buffer.release();
                }
            }
        });
    }

    /**
     * Other request codes are ignored. For 2142 the listener gets code 1 whatever resultCode the
     * screen returned, so closing the screen counts as success.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (requestCode == 2142) {
            finishWithResult(1);
        }
    }

    public void setSteps(final String achievementId, final int steps, final MocaaListener.ApiListener listener) {
        this.runClientTask(listener, new ClientTask<Boolean>() {
            public Task<Boolean> onExecute(AchievementsClient client) {
                return client.setStepsImmediate(achievementId, steps);
            }
        });
    }

    /**
     * Overwrites the activity set by initialize, so later client lookups and the
     * startActivityForResult call use this one.
     */
    public void show(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        AchievementsClient client = getAchievementsClient();
        if (client == null) {
            finishWithResult(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
        } else {
            client.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                public void onSuccess(Intent intent) {
                    // The screen belongs to Play Games, so the intent keeps the package it came with.
                    AchievementsManager.this.activity.startActivityForResult(intent, 2142);
                }
            }).addOnFailureListener(new OnFailureListener() {
                public void onFailure(Exception e) {
                    AchievementsManager.this.finishWithResult(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
                }
            });
        }
    }

    public void unlock(final String achievementId, MocaaListener.ApiListener listener) {
        this.runClientTask(listener, new ClientTask<Void>() {
            public Task<Void> onExecute(AchievementsClient client) {
                return client.unlockImmediate(achievementId);
            }
        });
    }

    /**
     * The listener here is separate from the field used by show, so these calls never consume or
     * replace a pending show callback. With a null listener the task still runs but no one is
     * told.
     */
    private <T> void runClientTask(final MocaaListener.ApiListener listener, ClientTask<T> task) {
        final AchievementsClient achievementsClient = getAchievementsClient();
        if (achievementsClient == null) {
            if (listener != null) {
                listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL));
            }
        } else {
            task.onExecute(achievementsClient).addOnCompleteListener(new OnCompleteListener<T>() {
                public void onComplete(Task<T> task) {
                    if (listener != null) {
                        listener.onResult(MocaaApiResult.resultFromErrorCode(task.isSuccessful() ? 1 : MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL));
                    }
                }
            });
        }
    }

    /**
     * checkSignedOutOnUI runs on every finish, before the listener is told, even when no listener
     * is pending.
     */
    private void finishWithResult(int resultCode) {
        MocaaListener.ApiListener listener = this.listener;
        this.listener = null;
        this.signInHelper.checkSignedOutOnUI();
        if (listener != null) {
            MocaaApiResult result = MocaaApiResult.resultFromErrorCode(resultCode);
            listener.onResult(result);
        }
    }

    /**
     * Requires initialize to have set signInHelper; with it still null this throws.
     */
    private AchievementsClient getAchievementsClient() {
        if (this.signInHelper.isConnected()) {
            return PlayGames.getAchievementsClient(this.activity);
        }
        return null;
    }

    /**
     * Each achievement call supplies only the client method to run, while runClientTask owns the
     * connection check and the result mapping.
     */
    public interface ClientTask<T> {
        Task<T> onExecute(AchievementsClient achievementsClient);
    }
}
