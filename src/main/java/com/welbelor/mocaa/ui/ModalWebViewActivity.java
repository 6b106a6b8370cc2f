/*
 * Shows a URL through WebViewManager in a full-screen, immersive activity and reports to a static
 * popup listener when it closes. onCreate applies the requested orientation and reads the URL,
 * property map and container list from the extras. showWebView then starts the manager with a
 * callback that finishes this activity. Every close goes through the overridden finish(), which
 * notifies the static listener. Activity results are passed to both the manager and the SDK's
 * permission handler.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.HashMap;
import java.util.List;

public class ModalWebViewActivity extends Activity {

    /**
     * Static, so it is shared by every instance and must be set before the activity starts.
     */
    private static MocaaListener.PopupListener mPopupListener = null;
    /**
     * Created lazily in showWebView and reused if showWebView runs again.
     */
    private WebViewManager mWebViewManager = null;

    public static void setPopupListener(final MocaaListener.PopupListener popupListener) { mPopupListener = popupListener; }

    /**
     * The manager's close callback also ends in this method, so the listener is notified once per
     * finish() call. Listener errors are swallowed so that super.finish() still runs.
     */
    @Override
    public void finish() {
        try {
            if (mPopupListener != null) {
                mPopupListener.onClosed();
            }
        } catch (Exception e) {

        }

        super.finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The manager is null until showWebView runs in onCreate.
        if (mWebViewManager != null) {
            // Results for activities the manager started are passed on to it, and the permission
            // screen's (which the page's file input asks for) to the permission manager.
            mWebViewManager.onActivityResult(this, requestCode, resultCode, data);
            MocaaSDK.getSdk().getPermission().onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry extras; bundle is used without a null check.
        final Bundle bundle = this.getIntent().getExtras();


        String orientation = bundle.getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL");
        switch (orientation) {
            case "WEBVIEW_ORIENTATION_PORTRAIT":
                try{
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                catch (IllegalStateException e) {
                    MocaaLog.logError(MocaaLog.MocaaModule.MocaaOverlayManager.toString(), e.getMessage());
                }
                break;
            case "WEBVIEW_ORIENTATION_LANDSCAPE":
                try{
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                catch (IllegalStateException e) {
                    MocaaLog.logError(MocaaLog.MocaaModule.MocaaOverlayManager.toString(), e.getMessage());
                }
                break;
            default:
                break;
        }

        final String resourceUrl = bundle.getString("resourceUrl");
        // May be null; showWebView replaces null with an empty map.
        final HashMap<String, String> property = (HashMap<String, String>)bundle.getSerializable("property");
        List<String> containerInfo = bundle.getStringArrayList("containerInfo");

        // This callback is what the manager invokes on close; it calls finish(), which in turn
        // notifies the static listener.
        showWebView(this, resourceUrl, property, containerInfo, new MocaaListener.PopupListener() {
            @Override
            public void onClosed() {
                ModalWebViewActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so the static field no longer holds the listener once this activity is gone
        // (not when it is only recreated, e.g. on rotation).
        if (isFinishing()) {
            ModalWebViewActivity.setPopupListener(null);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Re-applied each time focus returns because the system can bring the bars back, for
        // example after a dialog. The sticky flag lets a swipe reveal them only briefly.
        if (hasFocus) {
            final View decorView = getWindow().getDecorView();

            final int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * init runs on every call, even when the manager is reused, so each load gets the given parent
     * and listener.
     */
    void showWebView(final Activity parent, final String url, HashMap<String, String> property, final List<String> containerInfo, final MocaaListener.PopupListener popupListener) {
        if (property == null) {
            property = new HashMap<String, String>();
        }

        if (mWebViewManager == null) {
            mWebViewManager = new WebViewManager();
        }

        mWebViewManager.init(parent, popupListener, false);

        mWebViewManager.loadUrl(url, property, containerInfo);
    }
}
