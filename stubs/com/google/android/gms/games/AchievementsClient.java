// Stand-in for Play Games Services v2's AchievementsClient: changes and loads the achievements kept on PlayGames;
// the achievements screen is a plain Intent the caller starts for a result.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AchievementsClient {
    private static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    AchievementsClient() {
    }

    /**
     * forceReload is ignored here, while the real client uses it to choose between cached and
     * fresh data.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        synchronized (PlayGames.class) {
            if (PlayGames.playerId == null) {
                return PlayGames.signInRequired();
            }
            List<Achievement> list = new ArrayList<>();
            for (Map.Entry<String, int[]> e : PlayGames.achievements.entrySet()) {
                list.add(new Achievement(e.getKey(), e.getValue()[0], e.getValue()[1]));
            }
            return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(list)));
        }
    }

    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        if (numSteps <= 0) {
            return Tasks.forException(new IllegalArgumentException("numSteps must be greater than 0"));
        }
        synchronized (PlayGames.class) {
            if (PlayGames.playerId == null) {
                return PlayGames.signInRequired();
            }
            // An unknown id gets a new entry with 100 total steps here, while the real service
            // knows only the achievements defined for the game.
            int[] a = PlayGames.achievement(id);
            return Tasks.forResult(setSteps(a, (int) Math.min((long) a[0] + numSteps, a[1])));
        }
    }

    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        if (numSteps < 0) {
            return Tasks.forException(new IllegalArgumentException("numSteps must not be negative"));
        }
        synchronized (PlayGames.class) {
            if (PlayGames.playerId == null) {
                return PlayGames.signInRequired();
            }
            int[] a = PlayGames.achievement(id);
            return Tasks.forResult(setSteps(a, Math.max(a[0], Math.min(numSteps, a[1]))));
        }
    }

    public Task<Void> unlockImmediate(String id) {
        synchronized (PlayGames.class) {
            if (PlayGames.playerId == null) {
                return PlayGames.signInRequired();
            }
            int[] a = PlayGames.achievement(id);
            setSteps(a, Math.max(a[0], a[1]));
            return Tasks.forResult(null);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        synchronized (PlayGames.class) {
            if (PlayGames.playerId == null) {
                return PlayGames.signInRequired();
            }
            return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
        }
    }

    // Returns whether this change unlocked the achievement.
    private static boolean setSteps(int[] a, int steps) {
        boolean wasUnlocked = a[0] >= a[1];
        a[0] = steps;
        return !wasUnlocked && a[0] >= a[1];
    }
}
