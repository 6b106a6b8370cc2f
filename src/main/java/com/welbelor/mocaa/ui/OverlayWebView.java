/*
 * A WebView with JavaScript, wide viewport, overview mode, DOM storage and multiple windows turned
 * on. Touch is off by default, and while it is off, touches go to the parent ViewGroup until
 * setTouchEnable(true) is called.
 */
package com.welbelor.mocaa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OverlayWebView extends WebView {

    private boolean mTouchEnable = false;

    public OverlayWebView(final Context context) {
        super(context);
        init(context);
    }

    public OverlayWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    private void init(final Context context) {
        mTouchEnable = false;

        // With a WebViewClient set, link navigation stays inside this view instead of opening
        // another app.
        setWebViewClient(new WebViewClient());
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setSupportMultipleWindows(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retValue;
        if (mTouchEnable) {
            retValue = super.onTouchEvent(event);
        } else {
            // touches are handed to the parent while touch is disabled
            ViewGroup parentView = (ViewGroup) getParent();
            parentView.onTouchEvent(event);
            // False tells the framework this view did not consume the event. The parent must be a
            // ViewGroup, or the cast fails.
            retValue = false;
        }
        return retValue;
    }

    /**
     * Takes effect from the next touch event.
     */
    public void setTouchEnable(boolean enabled) {
        mTouchEnable = enabled;
    }
}
