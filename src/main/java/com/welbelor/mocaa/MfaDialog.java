package com.welbelor.mocaa;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.ui.DisplayUtil;

import java.net.URLDecoder;
import java.util.Map;

public class MfaDialog {

    /**
     * Static, so it is shared by every MfaDialog; show resets it to the failure code before each
     * run.
     */
    private static int resultCode;
    private static final String TAG = MocaaLog.MocaaModule.MocaaMFA.toString();

    private Activity activity;
    private Dialog dialog;
    private WebView webView;
    private MocaaListener.MFAListener listener;

    /**
     * Sizes the window to a share of the screen: landscape gets 80% width and 90% height, portrait
     * 90% and 70%. For example 1920x1080 gives 1536x972, and 1080x1920 gives 972x1344, with
     * fractions dropped by the int cast. Does nothing before show has created the dialog.
     */
    public void setLayoutDialog(Activity activity) {
        if (dialog != null) {
            WindowManager.LayoutParams lpWindow = dialog.getWindow().getAttributes();

            int screenWidth = DisplayUtil.getScreenWidth(activity);
            int screenHeight = DisplayUtil.getScreenHeight(activity);

            if (screenWidth > screenHeight) {
                lpWindow.width = (int) (screenWidth * 0.8);
                lpWindow.height = (int) (screenHeight * 0.9);
            } else {
                lpWindow.width = (int) (screenWidth * 0.9);
                lpWindow.height = (int) (screenHeight * 0.7);
            }

            dialog.getWindow().setAttributes(lpWindow);
        }
    }

    private class MfaWebViewClient extends WebViewClient {

        private String lastUrl = "";

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // A failed page load counts as an MFA failure and closes the dialog.
            resultCode = MocaaError.SDK_MFA_FAILED;
            dialog.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MocaaLog.logDebug(TAG, "[over] pre url : " + lastUrl);
            MocaaLog.logDebug(TAG, "[over]     url : " + url);

            String decodeUrl;
            try {
                // The URL is percent-decoded and lowercased, and the close prefixes are lowercased
                // too, so result=Success and result%3DSUCCESS both match; if decoding throws,
                // returning false lets the WebView load the URL itself.
                decodeUrl = URLDecoder.decode(url, "utf-8").toLowerCase();
            } catch (Exception e) {
                MocaaLog.logError(TAG, "exception : " + e.getMessage());
                return false;
            }

            // Returning true for a close URL keeps the WebView from trying to load the wmp scheme.
            if (decodeUrl.startsWith("wmp://close#result=SUCCESS".toLowerCase())) {
                resultCode = 1;
                dialog.dismiss();
                return true;
            } else if (decodeUrl.startsWith("wmp://close#result=FAIL".toLowerCase())) {
                resultCode = MocaaError.SDK_MFA_FAILED;
                dialog.dismiss();
                return true;
            } else if (decodeUrl.startsWith("wmp://close#result=CANCEL".toLowerCase())) {
                resultCode = MocaaError.SDK_MFA_CANCEL;
                dialog.dismiss();
                return true;
            }
            // Any other URL gets the default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MocaaLog.logDebug(TAG, "[star] pre url : " + lastUrl);
            MocaaLog.logDebug(TAG, "[star]     url : " + url);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    public void show(final Activity activity, final MocaaListener.MFAListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Starting from the failure code means a dismissal that never saw a close URL is reported
        // as a failure.
        resultCode = MocaaError.SDK_MFA_FAILED;

        MocaaSDKImp sdk = MocaaSDK.getSdk();
        String url = sdk.getMfaUrl();

        // With no MFA URL the listener gets a failure at once and no dialog is created.
        if (TextUtils.isEmpty(url)) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MFA_FAILED));
            return;
        }

        dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_agreement);
        dialog.setCancelable(true);

        // Re-applies the size whenever the activity's root view is laid out again, such as after
        // rotation, in addition to the call right below.
        activity.getWindow().getDecorView().getRootView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                setLayoutDialog(activity);
            }
        });

        setLayoutDialog(activity);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        webView = dialog.findViewById(R.id.webview);
        webView.clearCache(true);
        webView.setWebViewClient(new MfaWebViewClient());
        webView.setBackgroundColor(Color.TRANSPARENT);

        Map<String, String> header = MocaaSDK.getWebViewHeader();
        webView.loadUrl(url,header);

        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        dialog.show();
        // Because the dialog is cancelable, a back press cancels it; the cancel code is set here
        // so the dismiss listener reports a cancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resultCode = MocaaError.SDK_MFA_CANCEL;
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Code 1 is success; any other code, failure or cancel, becomes an error result.
                if (resultCode == 1) {
                    listener.onResult(MocaaResult.Success);
                } else {
                    listener.onResult(MocaaResult.resultFromErrorCode(resultCode));
                }
            }
        });
    }
}
