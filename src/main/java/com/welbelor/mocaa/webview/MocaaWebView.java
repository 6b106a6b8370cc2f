/*
 * A WebView subclass with a transparent background, JavaScript, DOM storage and multi-window
 * support. Its page navigation goes through one UrlRoutingWebViewClient. addListener and
 * setReceivedError only forward to that client, so routes registered here apply to every page this
 * view loads.
 */
package com.welbelor.mocaa.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;

public class MocaaWebView extends WebView {

	private final UrlRoutingWebViewClient webViewClient = new UrlRoutingWebViewClient();

	@SuppressLint("SetJavaScriptEnabled")
	public MocaaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The WebView cache is shared by the whole application, so constructing this view also
		// clears cached files for other WebViews, including disk files.
		clearCache(true);
		setWebViewClient(webViewClient);

		setBackgroundColor(Color.TRANSPARENT);

		final WebSettings webSetting = getSettings();

		// Together with overview mode, pages are laid out at their viewport width and zoomed out
		// to fit the view's width.
		webSetting.setUseWideViewPort(true);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setSupportMultipleWindows(true);
		webSetting.setJavaScriptEnabled(true);
		webSetting.setDomStorageEnabled(true);
	}

	public void addListener(String url, UrlRoutingWebViewClient.RouteListener listener) {
		webViewClient.addListener(url, listener);
	}

	public void setReceivedError(String url, HashMap<String, String> result) {
		webViewClient.setReceivedError(url, result);
	}
}
