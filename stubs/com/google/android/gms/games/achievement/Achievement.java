// Stand-in for Play Games Services v2's Achievement: one achievement's progress as loaded.
package com.google.android.gms.games.achievement;

/**
 * Only toString is offered here, while the real Achievement exposes its id, state and steps
 * through getters.
 */
public final class Achievement {
    private final String achievementId;
    private final int currentSteps;
    private final int totalSteps;

    public Achievement(String achievementId, int currentSteps, int totalSteps) {
        this.achievementId = achievementId;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    @Override
    public String toString() {
        return "Achievement{id=" + achievementId + ", steps=" + currentSteps + "/" + totalSteps
                + ", unlocked=" + (currentSteps >= totalSteps) + "}";
    }
}
