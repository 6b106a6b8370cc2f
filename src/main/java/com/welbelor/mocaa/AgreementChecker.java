package com.welbelor.mocaa;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.ui.DisplayUtil;
import com.welbelor.mocaa.webview.InvitePopup;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class AgreementChecker {
    /**
     * Values for agreementResult: ALLOW is set when the page reports agreement, DENY is the
     * default set by check() and by the close URL, and ERROR is set when the page fails to load.
     */
    public static final int AGREEMENT_ALLOW = 1;
    public static final int AGREEMENT_DENY = 0;
    public static final int AGREEMENT_ERROR = 2;

    static final String TAG = MocaaLog.MocaaModule.MocaaAgreement.toString();
    private Activity activity;
    private MocaaListener.ApiListener apiListener;

    /**
     * Created and shown by AgreementDialogCallback, sized by setLayoutDialog, and set back to null
     * with webView after the push-notification request answers.
     */
    Dialog dialog;
    WebView webView;

    /**
     * agreed and nightMode come from the agree and night query values of the agreement URL and are
     * passed on to the push-notification request.
     */
    static boolean agreed;
    static boolean nightMode;
    /**
     * Read by DialogDismissListener to pick the listener result, so it must be set before
     * dialog.dismiss() is called.
     */
    static int agreementResult;

    /* AgreementChromeClient */
    class AgreementChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Serves window.open from the page, which is enabled by the multiple-windows settings:
            // a child WebView is attached and returned through the transport message, and
            // returning true tells the WebView a window was created.
            WebView newWebView = new WebView(activity);
            webView.addView(newWebView);

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            // The child view never shows content itself; every URL it is asked to load goes to an
            // external ACTION_VIEW intent and is consumed with true.
            newWebView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){
                    Intent showLink;
                    showLink = new Intent(Intent.ACTION_VIEW);
                    showLink.setData(Uri.parse(url));
                    activity.startActivity(showLink);
                    return true;
                }
            });
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    }

    /* AgreementWebViewClient */
    class AgreementWebViewClient extends WebViewClient {
        private String previousUrl = "";

        /**
         * Takes the lang query value from the intercepted URL, looks up the policy URL map for
         * that language and opens the entry under key (servicePolicy or privacyPolicy) in an
         * external viewer. Any exception, such as no activity for the intent, is only logged and
         * the dialog stays open.
         */
        public void OpenFullTextAgreement(String url, String key){
            Uri uri = Uri.parse(url);
            String languageCode = uri.getQueryParameter("lang");

            JSONObject urlMap = MocaaSDK.getPolicyUrl(languageCode);

            try {
                String realUrl = urlMap.optString(key);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
                activity.startActivity(intent);
            } catch (Exception ex) {
                MocaaLog.logError(TAG, ex.getMessage());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MocaaLog.logDebug(TAG, "[star] pre url : " + previousUrl);
            MocaaLog.logDebug(TAG, "[star]     url : " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            agreementResult = AGREEMENT_ERROR;
            dialog.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MocaaLog.logDebug(TAG, "[over] pre url : " + previousUrl);
            MocaaLog.logDebug(TAG, "[over]     url : " + url);

            String decodeUrl;
            try {
                decodeUrl = URLDecoder.decode(url, "utf-8").toLowerCase();
            } catch(Exception ex) {
                MocaaLog.logError(TAG, "exception : " + ex.getMessage());
                // If decoding fails, returning false lets the WebView load the URL itself.
                return false;
            }

            if (decodeUrl.startsWith("wmp://Agreement?".toLowerCase())) {
                Uri realUrl = Uri.parse(decodeUrl);

                // The values are compared with lowercase "true" because the whole URL was
                // lowercased, so "agree=TRUE" also counts as agreement.
                agreed = realUrl.getQueryParameter("agree").equals("true");
                nightMode = realUrl.getQueryParameter("night").equals("true");
                agreementResult = AGREEMENT_ALLOW;

                dialog.dismiss();
                return true;
            } else if (decodeUrl.startsWith("wmp://UseAgreement?".toLowerCase())) {
                // 서비스 이용약관
                OpenFullTextAgreement(decodeUrl, "servicePolicy");
                return true;
            } else if (decodeUrl.startsWith("wmp://PrivacyAgreement?".toLowerCase())) {
                // 개인정보취급방침
                OpenFullTextAgreement(decodeUrl, "privacyPolicy");
                return true;
            } else if (decodeUrl.startsWith("wmp://Close#".toLowerCase())) {
                agreementResult = AGREEMENT_DENY;
                dialog.dismiss();
                return true;
            } else {
                // Any other URL takes the default WebViewClient handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    /* AgreementCheckCallback */
    class AgreementCheckCallback implements MocaaListener.ApiListener {
        /**
         * Values captured in check() are kept here because they are needed after the asynchronous
         * server reply and the invite step.
         */
        final AgreementChecker checker;
        final MocaaListener.ApiListener listener;
        final Activity activity;
        final String accessToken;
        final String partnerCode;
        final String partnerUserIdHex;
        final String agreementUrl;
        final String serviceCode;
        final String mapiLocation;
        final String defaultLanguageCode;
        final String osType;
        final String countryCode;
        final String cachedUUID;

        AgreementCheckCallback(AgreementChecker checker, MocaaListener.ApiListener apiListener, Activity activity,
                               String accessToken, String partnerCode, String partnerUserIdHex,
                               String agreementUrl, String serviceCode, String mapiLocation,
                               String defaultLanguageCode, String osType, String countryCode, String cachedUUID) {
            this.checker = checker;
            this.listener = apiListener;
            this.activity = activity;
            this.accessToken = accessToken;
            this.partnerCode = partnerCode;
            this.partnerUserIdHex = partnerUserIdHex;

            this.agreementUrl = agreementUrl;
            this.serviceCode = serviceCode;
            this.mapiLocation = mapiLocation;
            this.defaultLanguageCode = defaultLanguageCode;
            this.osType = osType;
            this.countryCode = countryCode;
            this.cachedUUID = cachedUUID;
        }

        @Override
        public void onResult(MocaaApiResult result) {
            // The account check counts as successful only when both the SDK result code and the
            // server return code are 1. Any other result goes to the listener unchanged and no
            // dialog is shown.
            if (result.getResultCode() == 1 && result.getServerReturnCode() == 1) {
                boolean existAccount = result.getResponse().optBoolean("exist_account");
                boolean existPushToken = result.getResponse().optBoolean("exist_push_token");
                // When the response has no is_invite_account flag, it is taken as true.
                boolean isInviteAccount = result.getResponse().optBoolean("is_invite_account", true);
                String inviteUrl = MocaaSDK.getSdk().getInviteUrl();

                // The dialog is skipped, with code 1 reported, only when the account and push
                // token both exist and either the account is already an invite account or no
                // invite URL is set. Otherwise InvitePopup runs first and passes its result to
                // AgreementDialogCallback.
                if (existAccount &&
                    existPushToken &&
                    (isInviteAccount || inviteUrl.isEmpty())) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(1));
                } else {
                    InvitePopup.check(activity, isInviteAccount, inviteUrl, result, accessToken, partnerCode, partnerUserIdHex, new AgreementDialogCallback(this, existAccount));
                }
            }
            else
            {
                listener.onResult(result);
            }
        }

        /* AgreementCheckCallback.AgreementDialogCallback */
        class AgreementDialogCallback implements MocaaListener.ApiListener {
            final AgreementCheckCallback checkCallback;
            /**
             * Whether the account already existed; it is sent to the agreement page as the "exist"
             * parameter.
             */
            final boolean exists;

            AgreementDialogCallback(AgreementCheckCallback checkCallback, boolean exists) {
                this.checkCallback = checkCallback;
                this.exists = exists;
            }

            @Override
            public void onResult(MocaaApiResult result) {
                // A failed invite step is passed straight to the listener and no dialog is
                // created.
                if (!result.isSuccess()) {
                    checkCallback.listener.onResult(result);
                    return;
                }

                checkCallback.checker.dialog = new Dialog(checkCallback.activity);
                checkCallback.checker.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                checkCallback.checker.dialog.setContentView(R.layout.dialog_agreement);
                // The dialog cannot be cancelled by outside touches or by the default back
                // handling. DialogKeyListener dismisses it explicitly on back, which reaches
                // onDismiss with agreementResult still DENY unless the page changed it.
                checkCallback.checker.dialog.setCancelable(false);

                // onConfigurationChanged를 사용하지 않아도 강제로 Layout 업데이트하기 위해 사용
                checkCallback.activity.getWindow().getDecorView().getRootView().addOnLayoutChangeListener(new DialogLayoutListener(this));
                // Sets the first size before show(); DialogLayoutListener repeats this whenever
                // the activity layout changes.
                checkCallback.checker.setLayoutDialog(checkCallback.activity);
                checkCallback.checker.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                checkCallback.checker.webView = checkCallback.checker.dialog.findViewById(R.id.webview);
                checkCallback.checker.webView.clearCache(true);
                checkCallback.checker.webView.setWebViewClient(checkCallback.checker.new AgreementWebViewClient());
                checkCallback.checker.webView.setWebChromeClient(checkCallback.checker.new AgreementChromeClient());
                checkCallback.checker.webView.setBackgroundColor(Color.TRANSPARENT);

                String agreementUrl = checkCallback.agreementUrl;
                HashMap<String, String> params = new HashMap<>();
                params.put("service_code", checkCallback.serviceCode);
                params.put("exist", Boolean.toString(exists));  // "true" or "false"
                params.put("region", checkCallback.mapiLocation);
                params.put("lang", MocaaDevice.getLanguageCode());
                params.put("default_lang", checkCallback.defaultLanguageCode);
                params.put("os_type", checkCallback.osType);
                params.put("country", checkCallback.countryCode);
                params.put("uuid", checkCallback.cachedUUID);
                params.put("auth", checkCallback.accessToken);
                params.put("partner_code", checkCallback.partnerCode);
                params.put("partner_user_id", checkCallback.partnerUserIdHex);

                // The page receives all eleven parameters as a query string appended after "?", in
                // HashMap iteration order.
                agreementUrl += String.format("?%s", MocaaUtils.mapToQueryString(params));

                checkCallback.checker.webView.loadUrl(agreementUrl);
                WebSettings webSettings = checkCallback.checker.webView.getSettings();
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
                // This option is for Javascript calling window.open function
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                // This is needed for the WebView to call AgreementChromeClient.onCreateWindow.
                webSettings.setSupportMultipleWindows(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                checkCallback.checker.dialog.setOnKeyListener(new DialogKeyListener(this));
                // The dismiss listener is where every outcome (agree, close, back key, load error)
                // is turned into a listener result.
                checkCallback.checker.dialog.setOnDismissListener(new DialogDismissListener(this));
                checkCallback.checker.dialog.show();
            }

            /* AgreementCheckCallback.AgreementDialogCallback.DialogLayoutListener */
            class DialogLayoutListener implements View.OnLayoutChangeListener {
                final AgreementDialogCallback dialogCallback;

                DialogLayoutListener(AgreementDialogCallback dialogCallback) {
                    this.dialogCallback = dialogCallback;
                }

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Re-applies the size ratios on every layout change of the activity's root
                    // view, for example after rotation.
                    dialogCallback.checkCallback.checker.setLayoutDialog(dialogCallback.checkCallback.activity);
                }
            }

            /* AgreementCheckCallback.AgreementDialogCallback.DialogKeyListener */
            class DialogKeyListener implements DialogInterface.OnKeyListener {
                final AgreementDialogCallback dialogCallback;

                DialogKeyListener(AgreementDialogCallback dialogCallback) {
                    this.dialogCallback = dialogCallback;
                }

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // back button dismisses the dialog
                    if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) ) {
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            }

            /* AgreementCheckCallback.AgreementDialogCallback.DialogDismissListener */
            class DialogDismissListener implements DialogInterface.OnDismissListener {
                final AgreementDialogCallback dialogCallback;

                DialogDismissListener(AgreementDialogCallback dialogCallback) {
                    this.dialogCallback = dialogCallback;
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // DENY becomes code 100209 and ERROR becomes code -1. ALLOW sends the agreed
                    // and nightMode choices to the server before the listener is told anything.
                    if (agreementResult == AGREEMENT_DENY) {
                        // agree deny
                        dialogCallback.checkCallback.listener.onResult(
                            MocaaApiResult.resultFromErrorCode(100209)
                        );
                    } else if (agreementResult == AGREEMENT_ERROR) {
                        // webview error
                        dialogCallback.checkCallback.listener.onResult(
                            MocaaApiResult.resultFromErrorCode(-1)
                        );
                    } else {
                        // agree
                        ApiRequestFactory.makeSetPushNotificationRequest(dialogCallback.checkCallback.activity,
                                AgreementChecker.agreed, false, AgreementChecker.nightMode, false,
                                new PushNotificationCallback(this)).request();
                    }
                }

                /* AgreementCheckCallback.AgreementDialogCallback.DialogDismissListener.PushNotificationCallback */
                class PushNotificationCallback implements MocaaListener.ApiListener {
                    /**
                     * Reached only after the user agreed; it releases the dialog and WebView
                     * references and finishes the step.
                     */
                    final DialogDismissListener dismissListener;

                    PushNotificationCallback(DialogDismissListener dismissListener) {
                        this.dismissListener = dismissListener;
                    }

                    @Override
                    public void onResult(MocaaApiResult result) {
                        dismissListener.dialogCallback.checkCallback.checker.webView = null;
                        dismissListener.dialogCallback.checkCallback.checker.dialog = null;

                        // A failed push-notification request is only logged; the listener still
                        // gets code 1, so the agreement itself still counts as successful.
                        if (!result.isSuccess() || result.getServerReturnCode() != 1) {
                            MocaaLog.logError(TAG, "setPushNotification resultCode : " + result.getResultCode()
                                    + ", serverReturnCode : " + result.getServerReturnCode());
                        }

                        dismissListener.dialogCallback.checkCallback.listener.onResult(
                                MocaaApiResult.resultFromErrorCode(1));
                    }
                }
            }
        }
    }

    /**
     * Entry point for the asynchronous agreement step; the result arrives through apiListener,
     * possibly after the server check, the invite popup, the dialog and the push-notification
     * request.
     */
    public void check(Activity activity, String partnerCode, String partnerUserId, String partnerToken, MocaaListener.ApiListener apiListener) {
        this.activity = activity;
        this.apiListener = apiListener;

        agreementResult = AGREEMENT_DENY;   // 기본값은 약관 거부 처리

        MocaaSDKImp sdk = MocaaSDK.getSdk();
        String url = sdk.getAgreementUrl();

        // With no agreement URL configured, success is reported without any server call.
        if (TextUtils.isEmpty(url)) {
            // no url.
            apiListener.onResult(MocaaApiResult.resultFromErrorCode(1));
            return;
        }

        MocaaConfig config = sdk.getConfig();
        String serviceCode = config.getServiceCode();
        String mapiLocation = config.getMapiLocation();
        String defaultLanguageCode = sdk.getDefaultLanguageCode();
        String osType = MocaaDevice.getOSType();
        String countryCode = MocaaDevice.getCountryCode();
        String cachedUUID = MocaaDevice.getCachedUUID();
        String accessToken = sdk.getTokenManager().getAccessToken();

        // The partner user id is encrypted with the session, newlines are stripped from the result
        // and its UTF-8 bytes are hex-encoded. If any step throws or returns null, the value stays
        // empty and the check goes on.
        String partnerUserIdHex = "";
        try {
            partnerUserIdHex = CryptoUtil.toHex(Objects.requireNonNull(
                Objects.requireNonNull(CryptoUtil.encryptWithSession(partnerUserId)).replace("\n", ""))
                .getBytes(StandardCharsets.UTF_8)
            );
        } catch(Exception ex) {
            MocaaLog.logWarn(TAG, ex.toString());
        }

        // The raw partnerUserId goes to the account check; only the hex form is put into the
        // agreement page URL.
        RequestFactory.makeCheckExistGameAccountRequest(activity, partnerCode, partnerUserId, partnerToken, osType, countryCode,
            new AgreementCheckCallback(this, apiListener, activity, accessToken,
                partnerCode, partnerUserIdHex, url, serviceCode, mapiLocation, defaultLanguageCode,
                osType, countryCode, cachedUUID)).request();
    }

    /**
     * Sizes the dialog window as a share of the screen. Landscape uses 80% width and 90% height,
     * and portrait uses 90% width and 70% height. Example: 1920x1080 gives 1536x972, and 1080x1920
     * gives 972x1344.
     */
    public void setLayoutDialog(Activity activity) {

        // Does nothing before the dialog is created or after the push callback has cleared it.
        if (dialog != null) {
            WindowManager.LayoutParams l = dialog.getWindow().getAttributes();

            int width = DisplayUtil.getScreenWidth(activity);
            int height = DisplayUtil.getScreenHeight(activity);

            if (width > height) {
                l.width = (int) (width * 0.8);
                l.height = (int) (height * 0.9);
            } else {
                l.width = (int) (width * 0.9);
                l.height = (int) (height * 0.7);
            }
            dialog.getWindow().setAttributes(l);
        }
    }
}
