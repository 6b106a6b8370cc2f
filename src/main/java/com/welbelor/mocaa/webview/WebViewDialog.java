/*
 * Shows a web page in an untitled, transparent dialog sized to 89% of the screen, with link
 * routing handed to the layout's MocaaWebView. Callers register routes and error routes first,
 * then call show(url, params). show applies immersive flags, builds the final URL and loads it
 * with the SDK's web view headers. Pages that open a new window get a throwaway WebView whose
 * navigations go to an outside app through ACTION_VIEW. An activity layout listener keeps the size
 * in step while the dialog is started.
 */
package com.welbelor.mocaa.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.MocaaUtils;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.ui.DisplayUtil;

import java.util.HashMap;
import java.util.Map;

public class WebViewDialog extends Dialog {

    private class PopupChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The new WebView is attached to the current view and handed over through the
            // transport message, which must be sent for the window to open.
            WebView newWebView = new WebView(activity);

            view.addView(newWebView);

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            // 새 창으로 열리는 링크는 외부 브라우저로 연다
            newWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each URL loaded in the new window goes to whatever app handles ACTION_VIEW;
                    // if none exists, the link is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        MocaaLog.logWarn("WebViewDialog", e.toString());
                    }

                    // Returning true keeps the new WebView from loading anything itself.
                    return true;
                }
            });

            return true;

        }

    }

    private Activity activity;
    private View.OnLayoutChangeListener resizer;

    public WebViewDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_mocaa_web_view);

        setCancelable(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The context must be an Activity; any other context throws ClassCastException here.
        activity = (Activity) context;

        // Resizes on every layout change of the activity, e.g. rotation, so the dialog keeps its
        // 89% size, while it is shown (onStop removes it, onStart adds it again).
        activity.getWindow().getDecorView().getRootView().addOnLayoutChangeListener(resizer = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                resizeWindow(activity);
            }
        });

        resizeWindow(activity);
    }

    /**
     * @param route wmp://close 와 같은 url route
     * @param listener {@link UrlRoutingWebViewClient.RouteListener}
     */
    public void addListener(String route, UrlRoutingWebViewClient.RouteListener listener) {
        getWebView().addListener(route, listener);
    }

    public interface PageLoadListener {
        void onExecute(Map<String, String> param);
    }

    /**
     * Wraps a PageLoadListener and registers it through the RouteListener overload, passing on the
     * same query map.
     */
    public void addListener(String route, final PageLoadListener listener) {
        addListener(route, new UrlRoutingWebViewClient.RouteListener() {
            @Override
            public void onResult(HashMap<String, String> params) {
                listener.onExecute(params);
            }
        });
    }

    public MocaaWebView getWebView() {
        // Looked up on every call, so this works only after the constructor's setContentView.
        return findViewById(R.id.webview);
    }

    /**
     * @param route  wmp://close 와 같은 url route
     * @param params 파라미터 맵
     */
    public void setReceivedError(String route, HashMap<String, String> params) {
        getWebView().setReceivedError(route, params);
    }

    public void show(String url, HashMap<String, String> params) {
        Window window = getWindow();
        // The window stays unfocusable until show and the immersive flags are done, so it takes
        // focus only once the flags are set.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();

        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        StringBuilder sb = new StringBuilder(url);
        if (sb.toString().endsWith("/")) {
            sb = new StringBuilder(url.substring(0, url.length() - 1));
        }

        if (params != null && !params.isEmpty()) {
            //URL이 ?로 끝나는 경우 skip, 아니면 ?붙임
            sb.append(sb.toString().endsWith("?") ? "" : "?");
            sb.append(MocaaUtils.mapToQueryString(params));
        }

        // The chrome client is set again on every show, before the load starts.
        getWebView().setWebChromeClient(new PopupChromeClient());
        getWebView().loadUrl(sb.toString(), MocaaSDK.getWebViewHeader());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-attaches the resizer each time the dialog starts, so it tracks the activity again
        // after onStop removed it.
        activity.getWindow().getDecorView().getRootView().addOnLayoutChangeListener(resizer);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the resizer so a stopped dialog no longer resizes on activity layout changes.
        activity.getWindow().getDecorView().getRootView().removeOnLayoutChangeListener(resizer);
    }

    /**
     * Sets the width and height to 89% of the screen, truncated, e.g. 1080x1920 gives 961x1708;
     * any exception leaves the size as it was.
     */
    private void resizeWindow(Activity activity) {
        try {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();

            int screenWidth = DisplayUtil.getScreenWidth(activity);
            int screenHeight = DisplayUtil.getScreenHeight(activity);

            layoutParams.width = (int) (screenWidth * 0.89);
            layoutParams.height = (int) (screenHeight * 0.89);

            window.setAttributes(layoutParams);
        } catch (Exception e) {
        }
    }
}
