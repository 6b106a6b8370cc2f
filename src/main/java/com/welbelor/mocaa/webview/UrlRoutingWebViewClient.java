/*
 * Routes custom links from the page to registered listeners instead of loading them, and fires
 * chosen routes when loading fails. A navigation whose decoded, lowercased URL starts with a
 * registered route is cancelled, and that route's listener gets the URL's query parameters as a
 * map. Routes registered through setReceivedError are called with their preset map on any load
 * error. On HTTP errors they fire only when the failing URL is the page being loaded, which
 * onPageStarted records.
 */
package com.welbelor.mocaa.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbelor.mocaa.MocaaLog;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

public class UrlRoutingWebViewClient extends WebViewClient {
    private static final String LOG_TAG = "d";
    /**
     * URL of the last page load that started; onReceivedHttpError compares against it to ignore
     * failing subresources.
     */
    private String currentUrl = "";

    /**
     * 이벤트 처리를 위한 리스너
     */
    public interface RouteListener {

        /**
         * @param params 콜백받은 url의 param 값
         */
        void onResult(HashMap<String, String> params);
    }

    private final HashMap<String, RouteListener> listeners = new HashMap<>();
    /**
     * Maps each error route to the fixed parameter map its listener gets when loading fails.
     */
    private final HashMap<String, HashMap<String, String>> receivedErrorParams = new HashMap<>();

    /**
     *
     * @param route wmp://close 와 같은 url route
     * @param listener {@link RouteListener}
     */
    public void addListener(String route, RouteListener listener) {
        listeners.put(route, listener);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
        super.onPageStarted(view, url, favicon);

    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {

        super.onReceivedError(view, errorCode, description, failingUrl);
        // Handle the error
        try {
            MocaaLog.logError(LOG_TAG, "onReceivedError : " + description + ", code : " + errorCode + ", url : " + failingUrl);
            // Every error route fires, whatever URL failed; a route with no listener throws, and
            // the catch logs it and skips the routes after it.
            for (String route : receivedErrorParams.keySet()) {
                Objects.requireNonNull(listeners.get(route)).onResult(receivedErrorParams.get(route));
            }
        } catch (Exception e) {
            MocaaLog.logWarn(LOG_TAG, e.getMessage());
        }

    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        try {
            String url = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = request.getUrl().toString();
                MocaaLog.logError(LOG_TAG, "onReceivedHttpError : " + ", code : " + errorResponse.getStatusCode() + ", url : " + request.getUrl());
            }
            // Only a failure of the page itself counts, so a missing image or script on a loaded
            // page fires nothing.
            if (!TextUtils.isEmpty(url) && url.equals(currentUrl)) {
                for (String route : receivedErrorParams.keySet()) {
                    Objects.requireNonNull(listeners.get(route)).onResult(receivedErrorParams.get(route));
                }
            }
        } catch (Exception e) {
            MocaaLog.logWarn(LOG_TAG, e.getMessage());
        }
    }

    /**
     * @param route  wmp://close 와 같은 url route
     * @param params 파라미터 맵
     */
    public void setReceivedError(String route, HashMap<String, String> params) {
        receivedErrorParams.put(route, params);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean isHandled = false;
        try {
            String decodedUrl = URLDecoder.decode(url, "utf-8").toLowerCase();
            String routePath = "";
            // HashMap iteration order decides which route wins if more than one is a prefix of the
            // URL.
            for (String key : listeners.keySet()) {
                if (!TextUtils.isEmpty(key) && decodedUrl.startsWith(key)) {
                    isHandled = true;
                    routePath = key;
                    break;
                }
            }

            if (isHandled) {
                HashMap<String, String> params = new HashMap<>();
                // Parameters come from the original URL; Uri.getQueryParameter decodes each value
                // and keeps its case.
                Uri uri = Uri.parse(url);
                Set<String> parameterNames = uri.getQueryParameterNames();
                for (String name : parameterNames) {
                    params.put(name, uri.getQueryParameter(name));
                }
                Objects.requireNonNull(listeners.get(routePath)).onResult(params);
            }
        } catch (Exception e) {
            MocaaLog.logWarn(LOG_TAG, e.getMessage());
        }

        // A matched route returns true even if the listener threw, so the WebView never tries to
        // load the custom link.
        return isHandled || super.shouldOverrideUrlLoading(view, url);
    }
}
