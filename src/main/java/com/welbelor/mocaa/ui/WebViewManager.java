package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.MocaaUtils;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.UrlQueryBuilder;
import com.welbelor.mocaa.RequestFactory;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.PendingIntentFlags;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to layout changes of the decor root view so that the overlay is resized whenever the
 * window geometry moves.
 */
public class WebViewManager implements View.OnLayoutChangeListener {
    private static final String TAG = MocaaLog.MocaaModule.MocaaOverlayManager.toString();
    /**
     * Request code used by showImageChooser; onActivityResult ignores every other code.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    public static final int REQUEST_PERMISSION_STORAGE = 101;
    private Activity mActivity = null;
    /**
     * init stores the caller's listener in exactly one of these two fields, depending on whether
     * it implements the billing sub-interface.
     */
    private MocaaListener.PopupListener mListener = null;
    private MocaaListener.PopupBillingResultListener mBillingResultListener = null;
    private MocaaListener.WebViewOpacityChangeListener mOpacityChangeListener = null;
    private boolean mUseDoNotOpenAgain;
    private boolean mUseDoNotOpenToday;
    /**
     * Pending upload callback from the web view; it is answered once, with URIs or null, and then
     * cleared so that the next chooser starts fresh.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Absolute path of the temp file that the camera writes into; onActivityResult falls back to
     * it when the result intent carries no data.
     */
    private String mCameraPhotoPath;
    /**
     * Lowest allowed seek bar progress; 51 / 255 gives an alpha of 0.2, so the overlay never fades
     * out completely.
     */
    private final int ALPHA_MIN = 51;
    /**
     * Progress set on every load; 255 / 255 gives full opacity.
     */
    private final int ALPHA_INIT = 255;

    /**
     * Root overlay view and the dim layer beneath it; both are found by id in the root layout, so
     * later loads reuse the views that the first load inflated.
     */
    private View mFragment = null;
    private View mFragmentBackground = null;
    private OverlayWebView mWebView = null;
    private RelativeLayout mHeaderView = null;
    private SeekBar mSeek = null;
    ProgressBar mProgressBar;
    private View mViewLoading = null;
    /**
     * Header heights in dp, converted to pixels in resizeLayout according to whether the screen is
     * wider than it is tall.
     */
    private final int HEIGHT_PORTRAIT = 66;
    private final int HEIGHT_LANDSCAPE = 38;
    /**
     * Values from the last resizeLayout run; a new run redoes layout only when they differ or when
     * mSecondCall is set.
     */
    private Rect mPrevMargins = new Rect();
    private DisplayUtil.Orientation mPrevOrientation = DisplayUtil.Orientation.Unknown;
    /**
     * Last URL loaded; if loadUrl sees the same final URL again, it reloads the page instead of
     * loading it. remove() clears it.
     */
    private String mPrevUrl = "";
    private boolean mNeedReload = false;
    /**
     * Forces the next resizeLayout to apply layout params even if margins and orientation are
     * unchanged; set when views are reused, on resume and on remove.
     */
    private boolean mSecondCall = false;
    private boolean mIgnoreNavigationBarArea;
    /**
     * Ensures that the thumb-resizing pre-draw listener is registered only once for this manager,
     * because the seek bar view is reused across loads.
     */
    private boolean mIsSetThumbSize = false;
    private boolean mIsFloatingWebView;
    private boolean mIsOverlay = false;
    private boolean mIsHeader = false;
    private boolean mIsHiddenDim = false;
    private boolean mForceOverlay;
    private boolean mIsShow = false;
    /**
     * Counter appended as the wznonce parameter; it is post-incremented, so the first load sends
     * 0, the next 1, and so on, which makes successive URLs differ.
     */
    private int mWebviewNonce = 0;
    /**
     * URL plus caller params but without the nonce or paramList entries; it is the key checked
     * against and added to the do-not-open lists.
     */
    private String mContentUrl = "";

    public WebViewManager() {
    }

    /**
     * Must run before loadUrl, since every later method uses mActivity; returns this so that the
     * call can be chained.
     */
    public WebViewManager init(Activity activity, MocaaListener.PopupListener listener, boolean forceOverlay) {
        mActivity = activity;
        // A billing listener goes only into mBillingResultListener and mListener stays null, so
        // code that notifies only mListener skips billing callers.
        if( listener instanceof  MocaaListener.PopupBillingResultListener ) {
            mBillingResultListener = (MocaaListener.PopupBillingResultListener)listener;
        }else {
            mListener = listener;
        }
        mForceOverlay = forceOverlay;

        mUseDoNotOpenAgain = false;
        mUseDoNotOpenToday = false;

        return this;
    }

    /**
     * Loads with no extra params and no raw suffixes.
     */
    public void loadUrl(String url) {
        loadUrl(url, null, null);
    }

    /**
     * Appends each entry verbatim with no separator, so entries must carry their own '&' or '#';
     * for example "h?a=1" with ["&b=2", "#overlay"] gives "h?a=1&b=2#overlay", and the #overlay
     * flag is then found by loadUrl's contains checks.
     */
    private String adjustWebViewUrl(String baseUrl, List<String> paramList) {
        StringBuilder urlSBuilder = new StringBuilder();
        urlSBuilder.append(baseUrl);

        for (String param : paramList) {
            urlSBuilder.append(param);
        }
        return urlSBuilder.toString();
    }

    /**
     * True when the URL is in either the permanent or the today list; either one blocks the
     * overlay from opening.
     */
    private boolean checkDoNotOpenOption(String url) {
        if( MocaaDoNotOpenNeverList.getInstance(mActivity).containsURL(url) ) {
            return true;
        }
        if( MocaaDoNotOpenTodayList.getInstance(mActivity).containsURL(url) ) {
            return true;
        }
        return false;
    }

    /**
     * Two paths: a URL with a "v" query parameter is sent through loadWithViewType, and any other
     * URL is shown in the overlay. Exceptions from either path are logged and swallowed.
     */
    public void loadUrl(String url, HashMap<String, String> params, List<String> paramList) {
        try {
            // Cookies are cleared before every load, so each page starts with no stored cookies;
            // on newer APIs the removal completes asynchronously.
            clearCookies();

            mContentUrl = url;
            mUseDoNotOpenAgain = false;
            mUseDoNotOpenToday = false;

            if (Uri.parse(url).getQueryParameter("v") != null) {
                // Drops the whole query, so the recursive call below sees no "v" parameter and
                // takes the overlay branch only once.
                String inAppUrl = url.split("\\?")[0];
                String viewType = Uri.parse(url).getQueryParameter("v") != null ?  Uri.parse(url).getQueryParameter("v") : "in";
                Boolean wet = Uri.parse(url).getBooleanQueryParameter("wet", false);

                // in the app: the web view is first set up and shown, as for any page
                if (!viewType.equals("out")) {
                    // The web view is first set up and shown, as for any page.
                    loadUrl(inAppUrl, params, paramList);
                }
                // For "in", this later loads the decoded URL (with the optional ticket) into the
                // web view that was just set up; for "out", it opens an external browser and the
                // overlay is never shown.
                loadWithViewType(inAppUrl, viewType, wet);

            } else {

                // A null map is replaced; a non-null map belongs to the caller and receives the
                // wznonce entry below.
                if (params == null) params = new HashMap<>();

                // Joins with '&' when the URL already has a query, otherwise with '?'.
                String urlSplitChar = url.contains("?") ? "&" : "?";
                // Built before the nonce is put into params, so the do-not-open key stays the same
                // for the same page across loads.
                mContentUrl = String.format("%s%s%s", url, urlSplitChar, UrlQueryBuilder.getQueryParameter(params));

                // Post-increment: the counter advances even if the load fails later.
                params.put("wznonce", (mWebviewNonce++) + "");
                url = String.format("%s%s%s", url, urlSplitChar, UrlQueryBuilder.getQueryParameter(params));

                // 웹뷰 URL 조정 메소드
                if (paramList != null) {
                    url = adjustWebViewUrl(url, paramList);
                }

                // A blocked page closes at once; remove() does nothing here because mIsShow is
                // still false, so mListener is notified directly and then dropped.
                if( checkDoNotOpenOption(mContentUrl) ) {
                    remove();

                    if (mListener != null) {
                        mListener.onClosed();
                        mListener = null;
                    }
                    return;
                }

                // Compared after nonce and suffixes are added, so a reload happens only when the
                // complete final URL matches the one loaded before.
                mNeedReload = mPrevUrl.equals(url);
                // These two flags are matched case-sensitively, unlike the lowercase checks
                // further down.
                mIgnoreNavigationBarArea = url.contains("#Fullscreen");
                mIsFloatingWebView = url.contains("#Rate");

                // The decor root hosts the overlay; registering this object means that every later
                // layout pass schedules resizeLayout.
                ViewGroup rootLayout = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();
                rootLayout.addOnLayoutChangeListener(this);

                mFragment = rootLayout.findViewById(R.id.fragmentLayout);
                mFragmentBackground = rootLayout.findViewById(R.id.fragmentBackground);

                if (mFragment == null) {
                    mFragment = mActivity.getLayoutInflater().inflate(R.layout.fragment_overlay, rootLayout, false);
                    mFragmentBackground = mActivity.getLayoutInflater().inflate(R.layout.fragment_background, rootLayout, false);
                    // The dim layer starts hidden and clickable; controlSetting then shows it
                    // unless #hiddendim is set, and the click absorbs touches meant for the
                    // activity.
                    mFragmentBackground.setVisibility(View.INVISIBLE);
                    mFragmentBackground.setClickable(true);
                    mFragmentBackground.setAlpha(1.0f);
                    // The background is added before the fragment, so it sits beneath the overlay
                    // in drawing order.
                    rootLayout.addView(mFragmentBackground);
                    rootLayout.addView(mFragment);
                } else {
                    mFragmentBackground.setVisibility(View.INVISIBLE);
                    // Forces the next resize, because the reused fragment may still have params
                    // from a floating or differently sized earlier page.
                    mSecondCall = true;
                    mFragment.setVisibility(View.VISIBLE);
                }

                mWebView = mFragment.findViewById(R.id.web);
                mHeaderView = mFragment.findViewById(R.id.rlHeader);
                mSeek = mFragment.findViewById(R.id.seek);
                mViewLoading = mFragment.findViewById(R.id.view_loading);

                // 초기화
                mFragment.setClickable(true);
                // Resets the opacity and touch state that the seek bar may have changed on an
                // earlier page; the web view stays hidden until hideProgress runs at page finish
                // or on error.
                mWebView.setTouchEnable(true);
                mFragment.setAlpha(1.0f);
                mSeek.setProgress(ALPHA_INIT);
                mViewLoading.setVisibility(View.INVISIBLE);
                mWebView.setVisibility(View.INVISIBLE);

                // Overlay mode turns on either from the init flag or from the #overlay fragment,
                // and it also decides whether the seek bar is shown.
                mIsOverlay = mForceOverlay || url.toLowerCase().contains("#overlay");
                mIsHeader = url.toLowerCase().contains("#header");
                mIsHiddenDim = url.toLowerCase().contains("#hiddendim");
                controlSetting(mIsHeader, mIsOverlay, mIsHiddenDim);

                // New clients are created for each load, so per-client state starts empty.
                mWebView.setWebViewClient(new InAppWebViewClient());
                mWebView.setWebChromeClient(new InAppWebChromeClient());

                if (!TextUtils.isEmpty(url)) {
                    // 이전과 같은 URL 이면 reload
                    if (mNeedReload) {
                        mWebView.reload();
                    } else {
                        mPrevUrl = url;
                        mWebView.loadUrl(url, MocaaSDK.getWebViewHeader());
                    }
                }

                mProgressBar = mFragment.findViewById(R.id.proWebLoading);
                // KITKAT_WATCH is the first API level with setOnApplyWindowInsetsListener; the
                // root's own onApplyWindowInsets is still called so that default inset handling is
                // kept, and a resize is then queued.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    rootLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                            WindowInsets insets = rootLayout.onApplyWindowInsets(windowInsets);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resizeLayout();
                                }
                            });
                            return insets;
                        }
                    });
                }

                FrameLayout closeButton = mFragment.findViewById(R.id.flCloseWebView);
                if (url.toLowerCase().contains("#btnclose")) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            remove();
                        }
                    };
                    ((Button) mFragment.findViewById(R.id.btnCloseWebView)).setOnClickListener(listener);
                    closeButton.setOnClickListener(listener);
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.bringToFront();
                } else {
                    closeButton.setVisibility(View.GONE);
                }

                // Set only after setup succeeds; if anything above throws, mIsShow stays false and
                // remove() will not act on this load.
                mIsShow = true;
            }
        } catch( Exception e)
        {
            MocaaLog.logError(TAG, e.toString());
        }
    }

    /**
     * The host activity must forward its results here; when the code matches, the pending upload
     * callback is always answered, with null on cancel or when no URI is found.
     */
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_FILE) {
            try {

                Uri[] results = null;
                Uri imageUri = null;

                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    // A camera capture returns no data string, so the content URI comes from the
                    // temp file path recorded in showImageChooser and the app's ".fileprovider"
                    // authority.
                    if ((data == null || data.getDataString() == null) && mCameraPhotoPath != null) {
                        // If there is not data, the camera may have been used
                        File photoFile = new File(mCameraPhotoPath);
                        // Get the content URI for the image file
                        imageUri =
                                FileProvider.getUriForFile(mActivity,
                                        mActivity.getPackageName() + ".fileprovider",
                                        photoFile);
                    } else if (data != null) {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            imageUri = Uri.parse(dataString);
                        }
                    }
                }

                // A non-OK result or a missing URI leaves results null, which tells the web view
                // that the selection was cancelled.
                if( imageUri != null)
                {
                    results = new Uri[]{imageUri};
                }

                mFilePathCallback.onReceiveValue(results);
                // Cleared, so onShowFileChooser does not answer a callback that has already been
                // used.
                mFilePathCallback = null;
            } catch(Exception e)
            {
                MocaaLog.logError(TAG, e);
            }
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resizeLayout();
            }
        });
    }

    /**
     * Does nothing while the overlay is hidden; otherwise it forces a full re-layout, because the
     * geometry may have changed while the activity was paused.
     */
    public void onResume(Activity context) {
        if (mFragment == null || mFragment.getVisibility() != View.VISIBLE) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSecondCall = true;
                resizeLayout();
            }
        });
    }

    /**
     * Returns whether the overlay was showing. mIsShow is flipped synchronously, so a second call
     * before the queued block runs returns false and does nothing, and each close is handled only
     * once.
     */
    public boolean remove() {
        boolean showing = mIsShow;
        mIsShow = false;
        if( showing && mActivity != null ) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //미리 보관.
                        MocaaListener.PopupListener billingListener = mBillingResultListener;
                        MocaaListener.PopupListener popupListener = mListener;
                        View fragment = mFragment;
                        View background = mFragmentBackground;

                        // Cleared so that reopening the same URL performs a fresh load rather than
                        // a reload.
                        mPrevUrl = "";
                        mSecondCall = true;
                        mBillingResultListener = null;
                        mListener = null;

                        if (mUseDoNotOpenAgain) {
                            MocaaDoNotOpenNeverList.getInstance(mActivity).addURL(mContentUrl);
                        }
                        if (mUseDoNotOpenToday) {
                            MocaaDoNotOpenTodayList.getInstance(mActivity).addURL(mContentUrl);
                        }

                        if (billingListener != null) {
                            billingListener.onClosed();
                        }
                        if (popupListener != null) {
                            popupListener.onClosed();
                        }

                        if (fragment != null) {
                            fragment.setVisibility(View.INVISIBLE);
                        }
                        if (background != null) {
                            background.setVisibility(View.INVISIBLE);
                        }

                        hideKeyboard();

                    } catch (Exception e) {
                        MocaaLog.logWarn(TAG, e.getMessage());
                    }
                }
            });
        }
        return showing;
    }

    /**
     * Hides the views only: mIsShow, the listeners and the URL state are kept, so a later remove()
     * still notifies onClosed. Exceptions are ignored.
     */
    public void removeForBilling() {
        if( mActivity != null ) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        hideKeyboard();

                        if (mFragment != null) {
                            mFragment.setVisibility(View.INVISIBLE);
                        }
                        if (mFragmentBackground != null) {
                            mFragmentBackground.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public void setOpacityChangeListener(MocaaListener.WebViewOpacityChangeListener listener) {
        mOpacityChangeListener = listener;
    }

    /**
     * On Lollipop and later, removal is asynchronous and flush persists it in the callback; older
     * APIs use CookieSyncManager.sync for the same purpose.
     */
    private void clearCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            CookieManager.getInstance().flush();
                        }
                    }
                });
            } else {
                CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
                if (cookieSyncMngr == null) {
                    cookieSyncMngr = CookieSyncManager.createInstance(mActivity);
                }
                cookieManager.removeAllCookie();
                cookieSyncMngr.sync();
            }
        }catch(Exception e)
        {
            MocaaLog.logError(TAG, "Exception : " + e);
        }
    }

    /**
     * Uses the decor view's window token, so it hides the keyboard no matter which field inside
     * the web view had focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), 0);
    }


    /**
     * Without "wet", the URL is used as is; with it, the query is sent only after an email ticket
     * request completes, so the page load or browser launch happens later on the listener's
     * callback.
     */
    private void loadWithViewType(String url, String type, boolean wet) {
        try {
            JSONObject postData = new JSONObject();
            if (!wet) {
                // WET 없이 쿼리스트링 그대로 접속
                urlToLoad(url, type, postData);
            } else {
                RequestFactory.makeWelbelorEmailTicketRequest(mActivity, new MocaaListener.ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        try {
                            JSONObject data = null;
                            String wzEmailTicket = "";

                            // A ticket is taken only when the call succeeded, the server code is 1
                            // and a response exists; otherwise an empty ticket value is still
                            // appended.
                            if(result.isSuccess() && result.getServerReturnCode() == 1 && result.getResponse() != null)
                            {
                                data = result.getResponse();
                                wzEmailTicket = data.optString("welbelor_email_ticket", "");
                            }

                            postData.put("welbelor_email_ticket", wzEmailTicket);

                            urlToLoad(url, type, postData);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).request();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Top always covers status bar plus notch; the navigation bar margin goes on the side where it
     * sits. For example, in portrait with status 24, notch 0 and nav 48 the result is Rect(0, 24,
     * 0, 48); in Landscape it is Rect(0, 24, 48, 0). With #Fullscreen the nav margin is 0, and an
     * Unknown orientation gets only the top margin.
     */
    public Rect calcMargins(DisplayUtil.Orientation orientation) {
        int top = 0;
        int right = 0;
        int left = 0;
        int bottom = 0;

        int statusHeight = DisplayUtil.getStatusBarHeight(mActivity);
        int notchHeight = DisplayUtil.getNotchHeight(mActivity);
        int navBarHeight = mIgnoreNavigationBarArea ? 0 : DisplayUtil.getNavBarHeight(mActivity); // #Fullscreen 일때는 네비게이션 바 영역을 무시한다

        top = statusHeight + notchHeight;

        switch (orientation) {
            case Portrait:
            case PortraitReverse:
                bottom = navBarHeight;
                break;

            case Landscape:
                right = navBarHeight;
                break;

            case LandscapeReverse:
                left = navBarHeight;
                break;
        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * The previous values are stored before the early return, so an unchanged call updates nothing
     * else and clears mSecondCall.
     */
    private void resizeLayout() {
        DisplayUtil.Orientation orientation = DisplayUtil.getOrientation(mActivity);
        Rect margins = calcMargins(orientation);
        boolean rotated = !orientation.equals(mPrevOrientation);
        boolean marginUpdated = !margins.equals(mPrevMargins);
        // For example, a rotation from Portrait to Landscape changes both orientation and margins,
        // so layout is redone; a repeated call with equal values and no pending mSecondCall
        // returns early.
        boolean resized = rotated || marginUpdated || mSecondCall;
        mPrevMargins = margins;
        mPrevOrientation = orientation;
        mSecondCall = false;
        if (!resized)
            return;
        int width = DisplayUtil.getScreenWidth(mActivity);
        int height = DisplayUtil.getScreenHeight(mActivity);
        // Decided by the real screen size, not by the orientation enum, and it drives both the
        // floating box size and the header height.
        boolean isPortrait = width < height;

        FrameLayout.LayoutParams paramsLayout;
        if (!mIsFloatingWebView) {
            paramsLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            paramsLayout.setMargins(margins.left, margins.top, margins.right, margins.bottom);
        } else {
            paramsLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            // Floating (#Rate) box with a 2:1 ratio: on a 1080x2340 screen, size = min(2340 / 2,
            // 1080) = 1080, then 1080 * 0.9 = 972 after the int cast, so the box is 972 wide and
            // 1944 tall in portrait, or 1944 by 972 in landscape.
            int large = Math.max(width, height);
            int small = Math.min(width, height);
            int size = Math.min(large / 2, small);
            size *= 0.9f;
            large = size * 2;
            small = size;

            int currentWidth = isPortrait ? small : large;
            // Gives the other side of the box: small + large - small = large, and the reverse when
            // currentWidth is large.
            int currentHeight = small + large - currentWidth;
            paramsLayout.width = currentWidth;
            paramsLayout.height = currentHeight;
        }

        if (mHeaderView != null) {
            ViewGroup.LayoutParams paramsHeader = mHeaderView.getLayoutParams();
            // The header shrinks from 66 dp to 38 dp when the screen is wider than tall, leaving
            // more room for content in landscape.
            int headerHeight = (int) MocaaUtils.dpToPixel(mFragment.getContext(), isPortrait ? HEIGHT_PORTRAIT : HEIGHT_LANDSCAPE);
            paramsHeader.height = headerHeight;
            mHeaderView.setLayoutParams(paramsHeader);
        }
        mFragment.setLayoutParams(paramsLayout);
    }

    private void urlToLoad(String url, String type, JSONObject dataJson) {
        try {
            url = URLDecoder.decode(url, "utf-8");
            // scheme 만 소문자로 변경 (intent filters match it in lower case)
            url = Uri.parse(url).normalizeScheme().toString();

            StringBuilder builder = new StringBuilder(url);
            Iterator<String> iterator = dataJson.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                String paramValue = dataJson.getString(key);

                // The whole builder is searched, so the first pair gets '?' unless the URL already
                // has a query, and every later pair gets '&'.
                builder.append(builder.toString().contains("?") ? "&" : "?");
                builder.append(key).append("=").append(paramValue);
            }

            if (type.equals("out")) {
                // 외부 브라우저 사용
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString()));
                mActivity.startActivity(intent);
            }else
            { //in
                // Loaded without the SDK header map that loadUrl passes.
                mWebView.loadUrl(builder.toString());
            }
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * The second parameter receives the overlay flag, so a translucent header and the seek bar go
     * together. The header is hidden here and shown by hideProgress once the page finishes.
     */
    public void controlSetting(boolean isHeader, boolean isSeekbar, boolean isHiddenDim) {
        if (mFragmentBackground != null) {
            mFragmentBackground.setVisibility(isHiddenDim ? View.INVISIBLE : View.VISIBLE);
        }

        if (mHeaderView != null) {
            mHeaderView.setVisibility(View.GONE);
            // In overlay mode the header is drawn slightly translucent; otherwise it is fully
            // opaque.
            mHeaderView.setBackgroundColor(Color.parseColor(isSeekbar ? "#E6212121" : "#FF212121"));
        }

        if (isHeader || isSeekbar) {
            if (mSeek != null) {
                mSeek.setVisibility(isSeekbar ? View.VISIBLE : View.GONE);
                mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag below 51 snaps the bar back to 51, so the computed alpha never
                        // drops below 0.2.
                        progress = Math.max(ALPHA_MIN, progress);
                        seekBar.setProgress(progress);
                        // Touches reach the page only at the bar's maximum; at any lower value the
                        // overlay lets touches fall through to the activity beneath.
                        boolean touchable = progress >= seekBar.getMax();
                        mFragment.setClickable(touchable);

                        // For example, progress 128 gives an alpha of about 0.5, applied to both
                        // the web view and the dim layer.
                        float alpha = progress / 255.0f;

                        mWebView.setTouchEnable(touchable);
                        mWebView.setAlpha(alpha);

                        mFragmentBackground.setClickable(touchable);
                        mFragmentBackground.setAlpha(alpha);

                        if (mViewLoading != null && mViewLoading.getVisibility() == View.VISIBLE)
                            mViewLoading.setAlpha(alpha);

                        if (mOpacityChangeListener != null) {
                            mOpacityChangeListener.onWebViewOpacityChange(touchable, alpha);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }

            // seekbar thumb 크기 조절
            if (!mIsSetThumbSize) {
                mIsSetThumbSize = true;
                // Waits for the first frame in which the seek bar has a height, then scales the
                // thumb to 78% of that height (a 40 px bar gives a 31 px thumb) and unregisters
                // itself; returning true lets that frame draw.
                mSeek.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        if (mSeek.getHeight() > 0) {
                            int scaleWidth = (int) (mSeek.getMeasuredHeight() * 0.78f);
                            int scaleHeight = (int) (mSeek.getMeasuredHeight() * 0.78f);

                            Resources res = mActivity.getResources();
                            Bitmap bitmap = ((BitmapDrawable) res.getDrawable(R.drawable.com_welbelor_mocaa_seekbar_thumb_png)).getBitmap();
                            bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
                            Drawable dr = new BitmapDrawable(res, bitmap);
                            dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
                            mSeek.setThumb(dr);
                            mSeek.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        return true;
                    }
                });
            }

            // This close button, present in header or overlay mode, closes through remove(), so
            // the listeners and do-not-open flags are handled the same way as for the page's own
            // close message.
            if (mFragment != null) {
                ((Button) mFragment.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remove();
                    }
                });
            }
        }
    }


    /**
     * Blocking download used only from the shortcut background threads; any failure is logged and
     * null is returned, and callers then fall back or omit the icon.
     */
    private Bitmap makeBitmap(String iconUrl) {
        Bitmap retBitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(iconUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            retBitmap = BitmapFactory.decodeStream(input);
        } catch(Exception e) {
            MocaaLog.logError(TAG, e.getLocalizedMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return retBitmap;
    }

    private class InAppWebChromeClient extends WebChromeClient {
        InAppWebChromeClient() {
        }

        public void onProgressChanged(WebView view, int progress) {

        }

        /**
         * The child web view only captures the first URL that a popup window navigates to and
         * hands it to an external app; it is added inside the current web view and never shows a
         * page.
         */
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            WebView newWebView = new WebView(mActivity);
            view.addView(newWebView);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            newWebView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    try {
                        mActivity.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        MocaaLog.logWarn(TAG, e.toString());
                    }
                    // Always consumed, so the popup window itself never loads the page.
                    return true;
                }
            });
            return true;
        }

        /**
         * Returning true means the app will answer the callback, either from the permission
         * failure path or later from onActivityResult.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A previous chooser still pending is answered with null first, so the web view is not
            // left waiting on it.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }

            mFilePathCallback = filePathCallback;
            // The chooser is shown only after the camera permission request succeeds; a refusal
            // cancels the upload at once.
            MocaaSDK.getSdk().getPermission().request(mActivity, "MOCAA_PERMISSION_CAMERA", new MocaaListener.ApiListener() {
                @Override
                public void onResult(MocaaApiResult mocaaApiResult) {
                    if( !mocaaApiResult.isSuccess() )
                    {
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                            mFilePathCallback = null;
                        }
                        return;
                    }
                    showImageChooser();
                }
            });
            return true;
        }
    }

    /**
     * Builds a chooser for picking an image, with an optional camera capture added as an extra
     * choice.
     */
    private void showImageChooser() {
        String packageName = mActivity.getPackageName();

        // Create camera captrue image intent
        Intent takePictureIntent = null;
        try {
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Throwing here sends control to the catch block, so devices without a camera app
            // simply get no camera choice.
            if( takePictureIntent.resolveActivity(mActivity.getPackageManager()) == null ) {
                throw new Exception("Failed to resolveActivity for ACTION_IMAGE_CAPTRUE. Maybe no camera.");
            }

            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";

            // 실패하면 takePictureIntent 는 null 로 처리한다
            File storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            // createTempFile adds its own unique part between the prefix and ".jpg", so repeated
            // captures in the same second do not collide.
            File imageFile = File.createTempFile(imageFileName,
                    ".jpg",
                    storageDir);

            Uri imageFileUri = FileProvider.getUriForFile(
                    mActivity,
                    packageName + ".fileprovider",
                    imageFile);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);

            // Recorded only when every camera step succeeded; onActivityResult uses it when the
            // result intent has no data.
            mCameraPhotoPath = imageFile.getAbsolutePath();
        }catch(Exception e)
        {
            MocaaLog.logWarn(TAG, e.toString());
            takePictureIntent = null;
        }

        Intent contentSelectionIntent;
        // Android 12 (API S) and newer use PhotoPickerActivity with an app-specific action; older
        // versions use the system content picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                /* android 12 이상에서는 PhotoPickerActivity 사용 */
            contentSelectionIntent = new Intent(mActivity, PhotoPickerActivity.class);
            contentSelectionIntent.setAction(packageName + ".ACTION_PHOTO");
            contentSelectionIntent.putExtra("mediaType", PhotoPickerActivity.MediaType
                    .MimeType.name());
            contentSelectionIntent.setType("image/*");
        } else{
            contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
        }

        Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Image Chooser");
        if (takePictureIntent != null) {
            // The camera intent is offered next to the picker targets inside the same chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        }

        // The result comes back through the host activity, which must forward it to
        // onActivityResult.
        mActivity.startActivityForResult(chooserIntent, REQUEST_SELECT_FILE);
    }

    /**
     * A class for view stuff and navigation...
     */
    private class InAppWebViewClient extends WebViewClient {

        /**
         * Message prefixes that pages use to talk to the app; shouldOverrideUrlLoading compares
         * them in lowercase against the lowercased, decoded URL.
         */
        private static final String kSESSION_TIMEOUT_PREFIX = "wmp://SessionTimeout#";
        private static final String kCLOSE_PREFIX = "wmp://Close#";
        private static final String kLINK_PREFIX = "wmp://Link?";
        private static final String kFORCE_CONSUME_PREFIX = "wmp://forceconsume#";
        private static final String kCREATE_SHORT_CUT_PREFIX = "wmp://CreateShortCut#";

        private static final String kBILLING_RESULT = "wmp://Billing#Result=";
        private static final String kBILLING_CANCEL = "wmp://Billing#Cancel";

        private String preUrl = "";

        InAppWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The loading view is removed when the page finishes, but onReceivedError leaves it as
            // it was.
            mViewLoading.setVisibility(View.GONE);
            super.onPageFinished(view, url);
            hideProgress();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MocaaLog.logDebug(TAG, "[star] pre url : " + preUrl);
            MocaaLog.logDebug(TAG, "[star]     url : " + url);


            // The progress bar shows for every page start, including navigations inside the
            // overlay.
            showProgress();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The overlay is revealed on error as well, so a failed page does not leave an
            // invisible but touch-blocking fragment.
            hideProgress();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Each prefix check returns true to stop the web view from loading the message URL; only
         * navigations that match no prefix reach the default handling at the end.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MocaaLog.logDebug(TAG, "[over] pre url : " + preUrl);
            MocaaLog.logDebug(TAG, "[over]     url : " + url);

            // The raw URL is kept for the final default navigation and for link parsing, where
            // case matters.
            String originalUrl = url;
            String decodedUrl;
            try {
                decodedUrl = URLDecoder.decode(url, "utf-8");
                // lower case for the comparisons; the messages are read from decodedUrl, in their own case
                url = decodedUrl.toLowerCase();
            } catch (Exception ex) {
                MocaaLog.logError(TAG, "exception : " + ex.getMessage());
                // A URL that cannot be decoded is loaded normally by the web view.
                return false;
            }
            if (url.startsWith(kSESSION_TIMEOUT_PREFIX.toLowerCase())) {
                remove();
                return true;
            }

            if (url.startsWith(kCLOSE_PREFIX.toLowerCase())) {
                // Substring tests on the whole message, so "today=true" and "never=true" may
                // appear anywhere after the prefix and both may be set together.
                if (url.toLowerCase().contains("today=true")) {
                    //오늘 그만 열기
                    mUseDoNotOpenToday = true;
                }
                if (url.toLowerCase().contains("never=true")) {
                    //다시 열지 않기
                    mUseDoNotOpenAgain = true;
                }

                // TERMINATE
                remove();
                return true;
            }

            if (url.startsWith(kFORCE_CONSUME_PREFIX.toLowerCase())) {
                // The outcome is reported back to the page by calling its consume(success,
                // description) function once the SDK completes.
                MocaaSDK.forceConsumeAllProducts(mActivity, new MocaaListener.ForceConsumeAllProductsListener() {
                    @Override
                    public void onResult(MocaaResult mocaaResult) {
                        boolean isSuccess = mocaaResult.isSuccess();

                        String reason = "";
                        if (!isSuccess) {
                            reason = ", reason : " + mocaaResult.getErrorDescription();
                        }

                        MocaaLog.logDebug(TAG, String.format("forceConsumeAllProducts result :%b,%s", isSuccess, reason));

                        // 웹 페이지에 결과 전달
                        view.loadUrl("javascript:consume(" + isSuccess + ", '" + mocaaResult.getErrorDescription() + "')");
                    }
                });
                return true;
            }

            if( url.startsWith(kCREATE_SHORT_CUT_PREFIX.toLowerCase() ) ) {
                // A one-element array, so the anonymous thread can assign the intent from inside.
                final Intent[] shortcutIntent = new Intent[1];
                // The JSON is cut from decodedUrl so that its keys and values keep their original
                // case.
                String jsonMsg = decodedUrl.substring(kCREATE_SHORT_CUT_PREFIX.length());

                try {
                    JSONObject jsonObj = new JSONObject(jsonMsg);
                    final String appName                = jsonObj.getString("app_name");
                    final String iconPath               = jsonObj.getString("icon_full_path");
                    final String linkUrl                = jsonObj.getString("link_url");

                    // Before Android O, a launcher install broadcast is used; from O on,
                    // ShortcutManager's pin request is used. Both run on a background thread
                    // because makeBitmap blocks.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                        new Thread() {
                            @Override
                            public void run() {
                                Intent shortCutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                                shortcutIntent[0] = new Intent();
                                shortcutIntent[0].putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);
                                shortcutIntent[0].putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
                                Bitmap iconBitmap = makeBitmap(iconPath);
                                if (iconBitmap != null) {
                                    shortcutIntent[0].putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
                                }

                                // Asks the launcher not to add a second shortcut if one already
                                // exists.
                                shortcutIntent[0].putExtra("duplicate", false);
                                shortcutIntent[0].setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                                mActivity.sendBroadcast(shortcutIntent[0]);
                            }
                        }.start();

                    } else {
                        ShortcutManager shortcutManager = mActivity.getSystemService(ShortcutManager.class);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                        intent.setAction(Intent.ACTION_VIEW);

                        new Thread() {
                            @Override
                            public void run() {

                                List<ShortcutInfo> sInfo = shortcutManager.getPinnedShortcuts();
                                // A pin is requested only when the app has no pinned shortcuts
                                // yet.
                                if (sInfo.size() < 1) {
                                    ArrayList<String> pinnedShortcutIds = new ArrayList<>();

                                    for (ShortcutInfo shortcut : sInfo) {
                                        pinnedShortcutIds.add(shortcut.getId());
                                    }
                                    if (shortcutManager.isRequestPinShortcutSupported()) {

                                        Bitmap iconBitmap = makeBitmap(iconPath);
                                        // The id is derived from the app name, and when the
                                        // download fails the app's own launcher icon is used
                                        // instead.
                                        ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(mActivity, appName + "_shortcut")
                                                .setShortLabel(appName)
                                                .setLongLabel(appName)
                                                .setIcon(iconBitmap != null ? Icon.createWithBitmap(iconBitmap) : Icon.createWithResource(mActivity, mActivity.getApplicationInfo().icon))
                                                .setIntent(intent)
                                                .build();

                                        Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo);
                                        PendingIntent successCallback = PendingIntent.getBroadcast(mActivity, /* request code */ 0, pinnedShortcutCallbackIntent, PendingIntentFlags.getPendingIntentFlag(0));

                                        shortcutManager.requestPinShortcut(pinShortcutInfo, successCallback.getIntentSender());
                                    }
                                }

                            }
                        }.start();
                    }
                } catch (JSONException e) { }
                // The message is always consumed, even when its JSON is malformed.
                return true;
            }

            if( url.startsWith(kBILLING_RESULT.toLowerCase()) ) {
                MocaaLog.logInfo(TAG, "[MOCAA][BILLING] mBillingResultListener != null : " + String.valueOf(mBillingResultListener != null));
                MocaaLog.logInfo(TAG, "[MOCAA][BILLING][" + url + "]");

                // The JSON after the prefix is read from decodedUrl so that its case is kept.
                String resultMsg = decodedUrl.substring(kBILLING_RESULT.length());
                MocaaLog.logInfo(TAG, "[MOCAA][BILLING] result : " + resultMsg);
                try {
                    JSONObject jsonData = new JSONObject(resultMsg);

                    // A missing return_code reads as 0, so it takes the error path below.
                    int code = jsonData.optInt("return_code");
                    String productId = jsonData.optString("store_product_id");
                    String transactionId = jsonData.optString("transaction_id");
                    long price = jsonData.optLong("price");

                    if(code != 1) {
                        MocaaLog.logInfo(TAG, "[MOCAA][BILLING][ERROR][returnCode :" + code+"]");
                        if (mBillingResultListener != null) {
                            mBillingResultListener.onBillingResult(MocaaBillingResult.resultFromStoreError(productId, transactionId, "", 100301, code));
                        }
                    }else {
                        MocaaLog.logInfo(TAG, "[MOCAA][BILLING][SUCESS]");
                        if (mBillingResultListener != null) {
                            MocaaBillingResult result = MocaaBillingResult.resultSuccessFromPurchaseData(productId, transactionId, "", jsonData);
                            result.setPriceAmount(price);
                            mBillingResultListener.onBillingResult(result);
                        }
                    }
                }
                catch( JSONException e ) {
                    MocaaLog.logInfo(TAG, "[MOCAA][BILLING][JSONException][ex :"+e.getMessage()+"]");
                    if( mBillingResultListener != null ) {
                        // Malformed JSON is still reported to the billing listener as a store
                        // error, with the parser message.
                        mBillingResultListener.onBillingResult(MocaaBillingResult.resultFromStoreError("", "", "", 100304, e.getLocalizedMessage()));
                    }
                }
                // Only the views are hidden after a billing result; the listener stays attached
                // and mIsShow stays true.
                removeForBilling();
                return true;
            }
            if( url.startsWith(kBILLING_CANCEL.toLowerCase()) ) {
                MocaaLog.logInfo(TAG, "[MOCAA][BILLING][CANCEL]");
                // A cancel closes fully, so the billing listener receives onClosed instead of a
                // result.
                remove();
                return true;
            }

            if (originalUrl != null && url.startsWith(kLINK_PREFIX.toLowerCase())) {

                // Parsed from the original URL so that query values keep their case.
                Uri urlUri = Uri.parse(originalUrl);

                // The test runs on the lowercased whole message, so any "url" text takes this
                // branch ahead of resource_id.
                if (url.contains("url")) {

                    String urlString = urlUri.getQueryParameter("url") != null ?  urlUri.getQueryParameter("url") : "";
                    String viewTypeString = urlUri.getQueryParameter("v") != null ?  urlUri.getQueryParameter("v") : "in";
                    Boolean wetBool = urlUri.getBooleanQueryParameter("wet", false);

                    loadWithViewType(urlString, viewTypeString, wetBool);

                } else if (url.contains("resource_id")) {

                    String resourceIdString = urlUri.getQueryParameter("resource_id") != null ?  urlUri.getQueryParameter("resource_id") : "";
                    // Fragment flags for the web view that the SDK opens for the resource id; its
                    // close callback is ignored here.
                    HashSet<String> setModal = new HashSet<String>() {{
                        add("#modal");
                        add("#header");
                        add("#Rate");
                        add("#hiddendim");
                    }};
                    HashSet<String> setOverlay = new HashSet<String>() {{
                        add("#overlay");
                    }};

                    MocaaSDK.getSdk().showWebView(mActivity, resourceIdString, null, setModal, setOverlay, new MocaaListener.PopupListener() {
                        @Override
                        public void onClosed() {

                        }
                    });
                }
                return true;
            }
            // A normal navigation is recorded, so a later loadUrl with the same final URL reloads
            // instead of loading.
            mPrevUrl = originalUrl;
            return super.shouldOverrideUrlLoading(view, originalUrl);
        }

        /**
         * Reveals the parts hidden during setup once loading ends: the web view, the header (in
         * header or overlay mode), the seek bar (overlay mode) and the dim layer.
         */
        private void hideProgress() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            if(mWebView != null) {
                mWebView.setVisibility(View.VISIBLE);
            }
            if ((mIsHeader || mIsOverlay) && mHeaderView != null) {
                mHeaderView.setVisibility(View.VISIBLE);
            }

            if (mIsOverlay && mSeek != null) {
                mSeek.setVisibility(View.VISIBLE);
            }

            // mIsShow is checked so that a page finishing after remove() does not bring the dim
            // layer back.
            if (mFragmentBackground != null && !mIsHiddenDim && mIsShow) {
                mFragmentBackground.setVisibility(View.VISIBLE);
            }
        }

        private void showProgress() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
