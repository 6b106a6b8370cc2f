// Stand-in for Play Games Services v2's CaptureState: only the type VideosClient names.
package com.google.android.gms.games.video;

public interface CaptureState {
    boolean isOverlayVisible();
}
