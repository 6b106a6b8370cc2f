/*
 * Runs one of four flows chosen by the view type in its launch extras: a single popup, a set of
 * banners, a coupon page or an agreement page. Each flow opens one or more InAppBrowserActivity
 * children for a result. onCreate applies the requested orientation and calls the matching show
 * method, which builds the child's extras and tags the launch with a request code.
 * onActivityResult then routes each result by that code to the static listeners and finishes the
 * host. The listeners are static and must be set through the setters before the host starts;
 * onCreate may already report a close when every URL is suppressed.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.UrlQueryBuilder;
import com.welbelor.mocaa.result.MocaaBannerInfo;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HostActivity extends Activity {

    /**
     * Values for the kKEY_VIEWTYPE extra. A missing extra reads as 0, which matches none of them,
     * so onCreate launches nothing and the host stays open.
     */
    public static final int kTYPE_POPUP = 1;
    public static final int kTYPE_BANNER = 2;
    public static final int kTYPE_COUPON = 3;
    public static final int kTYPE_AGREEMENT = 4;

    /**
     * kKEY_BANNERNAMES holds an array of keys, and each key names a nested Bundle in the same
     * extras that carries one banner's info.
     */
    public static final String kKEY_VIEWTYPE = "kKEY_VIEWTYPE";
    public static final String kKEY_BANNERNAMES = "kKEY_BANNERNAMES";
    public static final String kKEY_BANNERINFOS = "kKEY_BANNERINFOS";

    /**
     * One request code per flow so onActivityResult can tell which kind of child returned; only
     * their distinctness matters.
     */
    private static final int REQ_BANNER_ACTIVITY = 9931;
    private static final int REQ_VIEWTYPE_ACTIVITY = 9933;
    private static final int REQ_COUPONTYPE_ACTIVITY = 9934;
    private static final int REQ_AGREEMENT_ACTIVITY = 9935;

    /**
     * Shared by all instances. onDestroy clears the popup and coupon listeners once the host finishes.
     */
    private static MocaaListener.PopupListener sPopupListener;
    /**
     * Also used by raiseCouponListener, which is static, so it can be reached without a host
     * instance.
     */
    private static MocaaListener.CouponListener  sCouponListener;
    private static MocaaListener.AgreementListener sAgreementListener;

    /**
     * Read from extras on every onCreate, including after recreation, so result routing can still
     * check that a returning child belongs to this host's flow.
     */
    private int mViewType = 0;

    /**
     * Banner browsers still open: +1 per launch, -1 per banner result, and the host closes at 0.
     * For example, 3 banner names with 1 suppressed gives 2 launches, and the host finishes after
     * the second result.
     */
    private int mBannerCount = 0;

    /**
     * Each setter replaces the one value shared by every host instance, so the most recent call
     * wins.
     */
    public static void setPopupListener(final MocaaListener.PopupListener listener) {
        sPopupListener = listener;
    }
    public static void setCouponListener(final MocaaListener.CouponListener listener) {
        sCouponListener = listener;
    }
    public static void setAgreementListener(final MocaaListener.AgreementListener listener) {
        sAgreementListener = listener;
    }

    /**
     * True if the URL is in either the never-again list or the today list; a hit in either one
     * suppresses the page.
     */
    private boolean checkDoNotOpenOption(final String url) {
        if (MocaaDoNotOpenNeverList.getInstance(this).containsURL(url)) {
            return true;
        } else if (MocaaDoNotOpenTodayList.getInstance(this).containsURL(url)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result code 3000 signals an error raised by the in-app browser
        boolean isErrorResult = (InAppBrowserActivity.kRESULT_CODE_EXCEPTION == resultCode);
        // Coupon results never raise the popup error callback, even with the error result code.
        boolean isCouponType = (REQ_COUPONTYPE_ACTIVITY == requestCode);
        // Failures while reading the result or inside the listener are swallowed, so the routing
        // below always runs.
        try{
            boolean isPopupListener = false;

            if (!isCouponType) {
                // Only a popup listener that also implements PopupResultListener receives error
                // results; a plain PopupListener just gets onClosed later.
                if (HostActivity.sPopupListener != null && HostActivity.sPopupListener instanceof MocaaListener.PopupResultListener) {
                    isPopupListener = true;
                }
            }
            if (isErrorResult && isPopupListener) {

                // "{}" is used when the child set no "exception" extra; that text and the fixed
                // code are passed to MocaaResult.resultFromError.
                String resultExp = "{}";
                if (data.hasExtra("exception")) {
                    resultExp = data.getStringExtra("exception");
                }
                final MocaaResult result = MocaaResult.resultFromError(100402, resultExp);
                ((MocaaListener.PopupResultListener)HostActivity.sPopupListener).onResult(result);
            }
        } catch (Exception e) {

        }

        // Runs even after an error callback, so an errored popup still closes the host through
        // finishWithCloseEvent.
        if (REQ_VIEWTYPE_ACTIVITY == requestCode) {

            if (kTYPE_POPUP == mViewType) {

                finishWithCloseEvent();
            }

        } else if (REQ_BANNER_ACTIVITY == requestCode) {

            // Decremented for every banner result, with or without data, so the count always
            // reaches 0.
            --mBannerCount;
            if (data != null) {
                // The id and code set on the launch intent are read back from the result for the
                // close log. A missing id logs as 0, and a missing code logs as the text "null"
                // because of the string concatenation.
                MocaaSDK.writePlatformLogByBannerInfo(this,data.getIntExtra("kBANNER_ID", 0)
                        ,"" +data.getStringExtra("kBANNER_CODE"),"close",null);
            }

            if (mBannerCount <= 0) {
                finishWithCloseEvent();
            }

        } else if (REQ_COUPONTYPE_ACTIVITY == requestCode) {

            if (kTYPE_COUPON == mViewType) {

                finishWithCouponInfo(resultCode, data);
            }

        } else if (REQ_AGREEMENT_ACTIVITY == requestCode) {

            if (kTYPE_AGREEMENT == mViewType) {

                finishWithAgreementInfo(data);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras; intentInfo is used without a null check.
        final Bundle intentInfo = this.getIntent().getExtras();

        // Any value other than the two named ones leaves the orientation unchanged. If the
        // platform rejects the request, the error is logged and the activity carries on.
        String orientation = intentInfo.getString("WEBVIEW_ORIENTATION", "WEBVIEW_ORIENTATION_ALL");
        switch (orientation) {
            case "WEBVIEW_ORIENTATION_PORTRAIT":
                try{
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                catch (IllegalStateException e) {
                    MocaaLog.logError(MocaaLog.MocaaModule.MocaaInAppBrowser.toString(), e.getMessage());
                }
                break;
            case "WEBVIEW_ORIENTATION_LANDSCAPE":
                try{
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                catch (IllegalStateException e) {
                    MocaaLog.logError(MocaaLog.MocaaModule.MocaaInAppBrowser.toString(), e.getMessage());
                }
                break;
            default:
                break;
        }

        mViewType = intentInfo.getInt(kKEY_VIEWTYPE);

        // Recreated (e.g. rotated) while its children are open: they are not launched again, and
        // the banners still open are counted as before.
        if (savedInstanceState != null) {

            // Recreation restores only the count; the children opened by the first instance keep
            // running and report back to this one.
            mBannerCount = savedInstanceState.getInt("mBannerCount");

        } else if (kTYPE_POPUP == mViewType) {

            showSimplePopup(intentInfo);

        } else if (kTYPE_BANNER == mViewType) {

            showBannerPopup(intentInfo);

        } else if (kTYPE_COUPON == mViewType) {

            showCouponPopup(intentInfo);

        } else if (kTYPE_AGREEMENT == mViewType) {

            showAgreementPopup(intentInfo);

        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated banner host keeps waiting for the same number of results.
        outState.putInt("mBannerCount", mBannerCount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is true only when the host is going away for good, not when it is recreated
        // for a configuration change, so the listeners survive rotation.
        if (isFinishing()) {
            HostActivity.setPopupListener(null);
            HostActivity.setCouponListener(null);
        }
    }

    private void finishWithCloseEvent() {
        // Listener errors are swallowed so that finish() is still reached.
        try {
            if (HostActivity.sPopupListener != null) {
                HostActivity.sPopupListener.onClosed();
            }
        } catch (Exception e) {

        }

        finish();
    }

    private void finishWithCouponInfo(final int resultCode, final Intent data) {

        // Reports only the close, and the listener must be set. The coupon result object itself is
        // built in raiseCouponListener.
        HostActivity.sCouponListener.onClosed();

        finish();
    }

    private void finishWithAgreementInfo(final Intent data) {
        // A missing result intent counts as a cancel. So does a missing "isAgreement" extra, which
        // reads as false, so only an explicit true reaches onSuccess.
        if (data == null) {
            HostActivity.sAgreementListener.onCancel();
            finish();
            return;
        }
        boolean isAgreement = data.getBooleanExtra("isAgreement", false);
        if (isAgreement) {
            HostActivity.sAgreementListener.onSuccess();
        } else {
            HostActivity.sAgreementListener.onCancel();
        }
        finish();
    }


    private void showBannerPopup(final Bundle intentInfo) {

        // The names array must be present; each name keys the nested Bundle for one banner.
        final String[] bannerNames = intentInfo.getStringArray(kKEY_BANNERNAMES);
        for (String bannerKey : bannerNames) {

            Bundle bannerBandle = intentInfo.getBundle(bannerKey);

            final MocaaBannerInfo bannerInfo = new MocaaBannerInfo(bannerBandle);

            final String url = bannerInfo.getContent();

            // A suppressed banner is skipped without being counted.
            if (!checkDoNotOpenOption(url)) {

                final boolean useBottomDoNotOpenAgain = bannerInfo.getIsCloseCheckbox();

                // The banner type is compared case-insensitively with a fixed type code, and a
                // match turns on the image/HTML frame. getBannerType must not return null.
                final boolean useHtml = bannerInfo.getBannerType().equalsIgnoreCase("BNT001");

                final Intent intent = new Intent(HostActivity.this, InAppBrowserActivity.class);

                intent.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_VIEW);
                intent.putExtra("kKEY_URL", url);
                // Banners always get the auth header, no top frame and a bottom frame offering
                // "not today". "Never again" is offered only when the banner asks for the close
                // checkbox.
                intent.putExtra("kKEY_AUTH_HEADER", true);
                intent.putExtra("kKEY_USE_TOP_FRAME", false);

                intent.putExtra("kKEY_USE_BOTTOM_FRAME", true);

                intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useBottomDoNotOpenAgain);
                intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", true);
                intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
                intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", useHtml);

                intent.putExtra("kIS_BANNER", true);
                intent.putExtra("kBANNER_ID", bannerInfo.getBannerId());
                intent.putExtra("kBANNER_CODE", bannerInfo.getBannerCode());
                // Restricts the intent to this app's own package.
                intent.setPackage(this.getPackageName());
                // Counted before launching, and all banners are launched in one loop, so several
                // browsers stack up and each one returns its own result.
                mBannerCount++;
                startActivityForResult(intent, REQ_BANNER_ACTIVITY);
            }
        }
        // When every banner is suppressed or the array is empty, no result will ever arrive, so
        // the host reports the close and finishes at once.
        if(mBannerCount <= 0) {
            if (HostActivity.sPopupListener != null) {
                HostActivity.sPopupListener.onClosed();
            }
            finish();
        }
    }

    /**
     * The agreement page skips the do-not-open check and is always launched. It copies its frame
     * flags from the host's extras and sends no auth header.
     */
    private void showAgreementPopup(final Bundle intentInfo) {

        final String url = intentInfo.getString("kKEY_URL");
        final boolean useTopFrame = intentInfo.getBoolean("kKEY_USE_TOP_FRAME");
        final boolean useBottomFrame = intentInfo.getBoolean("kKEY_USE_BOTTOM_FRAME");
        final boolean useDoNotOpenAgain = intentInfo.getBoolean("kKEY_USE_DO_NOT_OPEN_AGAIN");
        final boolean useDoNotOpenToday = intentInfo.getBoolean("kKEY_USE_DO_NOT_OPEN_TODAY");
        final boolean useScrollTop = intentInfo.getBoolean("kKEY_USE_USE_SCROLL_TOP");

        final Intent intent = new Intent(HostActivity.this, InAppBrowserActivity.class);

        intent.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_AGREEMENT);
        intent.putExtra("kKEY_URL", url);
        intent.putExtra("kKEY_AUTH_HEADER", false);
        intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);

        intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
        intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);
        intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        intent.setPackage(this.getPackageName());
        startActivityForResult(intent, REQ_AGREEMENT_ACTIVITY);

    }

    private void showSimplePopup(final Bundle intentInfo) {

        final String url = intentInfo.getString("kKEY_URL");

        // A suppressed popup is never shown: the listener gets onClosed and the host finishes with
        // no child launched.
        if (checkDoNotOpenOption(url)) {

            if (HostActivity.sPopupListener != null) {
                HostActivity.sPopupListener.onClosed();
            }

            finish();

        } else {

            final boolean useTopFrame = intentInfo.getBoolean("kKEY_USE_TOP_FRAME");
            final boolean useBottomFrame = intentInfo.getBoolean("kKEY_USE_BOTTOM_FRAME");
            final boolean useDoNotOpenAgain = intentInfo.getBoolean("kKEY_USE_DO_NOT_OPEN_AGAIN");
            final boolean useDoNotOpenToday = intentInfo.getBoolean("kKEY_USE_DO_NOT_OPEN_TODAY");
            final boolean useScrollTop = intentInfo.getBoolean("kKEY_USE_USE_SCROLL_TOP");
            // Optional map appended to the URL as query parameters; without it, the URL is passed
            // on unchanged.
            final HashMap<String, String> propertyMap = (HashMap<String, String>) intentInfo.get("kKEY_PROPERTY");

            String tmpUrl = url;

            if (propertyMap != null) {
                tmpUrl = makeEncodeUrl(url, propertyMap);
            }

            final Intent intent = new Intent(HostActivity.this, InAppBrowserActivity.class);

            intent.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_VIEW);
            intent.putExtra("kKEY_URL", tmpUrl);
            intent.putExtra("kKEY_AUTH_HEADER", true);
            intent.putExtra("kKEY_USE_TOP_FRAME", useTopFrame);

            intent.putExtra("kKEY_USE_BOTTOM_FRAME", useBottomFrame);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", useDoNotOpenAgain);
            intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", useDoNotOpenToday);
            intent.putExtra("kKEY_USE_USE_SCROLL_TOP", useScrollTop);
            intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
            intent.setPackage(this.getPackageName());
            startActivityForResult(intent, REQ_VIEWTYPE_ACTIVITY);
        }
    }

    private void showCouponPopup(final Bundle intentInfo) {

        final String url = intentInfo.getString("kKEY_URL");
        // A missing nonce reads as 0. The value goes into the URL as the "nonce" parameter and
        // into the child's extras.
        final int couponNonce = intentInfo.getInt("kKEY_COUPON_NONCE");

        final HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("nonce", Integer.toString(couponNonce));

        final HashMap<String, String> etcQueryMap = (HashMap<String, String>) intentInfo.get("kKEY_PROPERTY");

        if (etcQueryMap != null) {

            // Added after the nonce, so a "nonce" key in the property map overrides it in the URL.
            // The extra at kKEY_COUPON_NONCE still carries the original value.
            queryMap.putAll(etcQueryMap);
        }

        final String encodeUrl = makeEncodeUrl(url, queryMap);

        final Intent intent = new Intent(HostActivity.this, InAppBrowserActivity.class);

        intent.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_COUPON);
        intent.putExtra("kKEY_URL", encodeUrl);
        intent.putExtra("kKEY_AUTH_HEADER", true);
        intent.putExtra("kKEY_USE_TOP_FRAME", true);

        intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        intent.putExtra("kKEY_USE_USE_SCROLL_TOP", true);
        intent.putExtra("kKEY_COUPON_NONCE", couponNonce);
        intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
        intent.setPackage(this.getPackageName());
        startActivityForResult(intent, REQ_COUPONTYPE_ACTIVITY);
    }

    /**
     * Appends the builder's query string Q after "?", or after "&" if the URL already contains
     * "?". So "…/p" becomes "…/p?Q" and "…/p?k=v" becomes "…/p?k=v&Q". An empty map still appends
     * the separator.
     */
    private static String makeEncodeUrl(final String url, HashMap<String, String> property) {
        final String delimit = url.contains("?") ? "&" : "?";
        final String queryString = UrlQueryBuilder.getQueryParameter(property);
        return String.format("%s%s%s", url, delimit, queryString);
    }

    /**
     * Parses the JSON into a coupon result, or on malformed JSON builds one from the exception, so
     * the coupon listener gets exactly one onResult per call. The listener must be set.
     */
    static void raiseCouponListener(final String resultString) {

        try {

            final JSONObject resultJson = new JSONObject(resultString);

            final MocaaCouponResult mocaaResult = MocaaCouponResult.resultFromJSONObject(resultJson);

            HostActivity.sCouponListener.onResult(mocaaResult);

        } catch (JSONException e) {
            final MocaaCouponResult mocaaResult = MocaaCouponResult.resultFromException(e);

            HostActivity.sCouponListener.onResult(mocaaResult);
        }
    }
}
