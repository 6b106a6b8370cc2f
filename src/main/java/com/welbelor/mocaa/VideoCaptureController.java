/*
 * Opens the Google Play Games video capture overlay and relays its state changes to an
 * ApiListener. initialize must run first, because getVideosClient and reportFailure dereference
 * sessionManager. show stores the activity and listener and asks for the capture state. Only when
 * the overlay is hidden does it replace the overlay listener and start the overlay intent with
 * request code 2144; onActivityResult reports a cancel for that code when the result is not
 * RESULT_OK. Every failure goes through reportFailure, which clears apiListener, so state changes
 * stop being relayed until show sets a new listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.VideosClient;
import com.google.android.gms.games.video.CaptureState;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCaptureController {
    private Activity activity = null;
    private GooglePlayGamesSignIn sessionManager = null;
    private MocaaListener.ApiListener apiListener = null;
    /**
     * Kept so that the next show can unregister the previous overlay listener before it registers
     * a new one.
     */
    private VideosClient.OnCaptureOverlayStateListener overlayListener = null;

    public VideoCaptureController initialize(Activity activity, GooglePlayGamesSignIn sessionManager) {
        this.activity = activity;
        this.sessionManager = sessionManager;
        return this;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 2144 matches the request code that show passes to startActivityForResult. A RESULT_OK
        // reports nothing here, because results arrive through the overlay listener.
        if (requestCode == 2144) {
            if (resultCode != Activity.RESULT_OK) {
                MocaaLog.logDebug("MocaaVideos", "onActivityResult resultCode = " + resultCode);
                reportFailure(MocaaError.SDK_GOOGLE_PGS_CONNECTION_CANCEL);
            }
        }
    }

    public VideoCaptureController setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public void show(final Activity activity, MocaaListener.ApiListener apiListener) {
        this.activity = activity;
        this.apiListener = apiListener;
        final VideosClient videosClient = this.getVideosClient();
        // Without a client, the listener receives SDK_GOOGLE_PGS_CONNECTION_FAIL at once.
        if (videosClient == null) {
            this.reportFailure(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
        }
        else {
            videosClient.getCaptureState().addOnSuccessListener(new OnSuccessListener<CaptureState>() {
                @Override
                public void onSuccess(CaptureState captureState) {
                    // When the overlay is already visible, nothing is registered or launched, and
                    // this call gives the listener no result.
                    if (!captureState.isOverlayVisible()) {
                        if (overlayListener != null) {
                            videosClient.unregisterOnCaptureOverlayStateChangedListener(overlayListener);
                        }
                        // This listener stays registered and reports a 200 result with the state
                        // on every change, until the next show replaces it.
                        videosClient.registerOnCaptureOverlayStateChangedListener(overlayListener = new VideosClient.OnCaptureOverlayStateListener() {
                            @Override
                            public void onCaptureOverlayStateChanged(int captureOverlayState) {
                                JSONObject response = new JSONObject();
                                try {
                                    response.put("onCaptureOverlayState", captureOverlayState);
                                } catch (JSONException e) {
                                }

                                // This check runs on each change, so a failure report that cleared
                                // apiListener silences this listener without unregistering it.
                                if (VideoCaptureController.this.apiListener != null) {
                                    MocaaLog.logDebug("MocaaVideos", "registerOnCaptureOverlayStateChangedListener onCaptureOverlayStateChanged = " + captureOverlayState);
                                    VideoCaptureController.this.apiListener.onResult(MocaaApiResult.resultFromHttpResult(HttpURLConnection.HTTP_OK, response.toString(), null));
                                }

                            }
                        });
                        videosClient.getCaptureOverlayIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                MocaaLog.logDebug("MocaaVideos", "getCaptureOverlayIntent onSuccess");
                                // Uses the activity field, which setActivity or a later show may
                                // have replaced since this task started.
                                VideoCaptureController.this.activity.startActivityForResult(intent, 2144);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                MocaaLog.logDebug("MocaaVideos", "getCaptureOverlayIntent onFailure = " + e.getMessage());
                                VideoCaptureController.this.reportFailure(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
                            }
                        });
                    }

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    MocaaLog.logDebug("MocaaVideos", "getCaptureState onFailure = " + e.getMessage());
                    VideoCaptureController.this.reportFailure(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
                }
            });
        }
    }

    private VideosClient getVideosClient() {
        // Always null: the connection check result is not used.
        this.sessionManager.isConnected();

        return null;
    }

    private void reportFailure(int errorCode) {
        // The listener is taken and cleared before the callback, so it gets at most one failure,
        // and a listener that calls show again from onResult keeps its new registration.
        MocaaListener.ApiListener listener = this.apiListener;
        this.apiListener = null;
        this.sessionManager.checkSignedOutOnUI();
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(errorCode));
        }

    }
}
