// Stand-in for Play Games Services v2's VideosClient: only the type the project names (its getVideosClient always
// returns null, so nothing obtains one).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.video.CaptureState;
import com.google.android.gms.tasks.Task;

public interface VideosClient {
    Task<CaptureState> getCaptureState();

    Task<Void> registerOnCaptureOverlayStateChangedListener(OnCaptureOverlayStateListener listener);

    Task<Boolean> unregisterOnCaptureOverlayStateChangedListener(OnCaptureOverlayStateListener listener);

    Task<Intent> getCaptureOverlayIntent();

    interface OnCaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }
}
