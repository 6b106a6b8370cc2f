package com.welbelor.mocaa.ui;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.MocaaUtils;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.RequestFactory;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class InAppBrowserActivity extends Activity
{
	private static final String TAG = MocaaLog.MocaaModule.MocaaInAppBrowser.toString();
	/**
	 * Request code for the chooser started in showImageChooser; onActivityResult matches it to
	 * hand the picked or captured image back to mFilePathCallback.
	 */
	public final static int                     REQUEST_SELECT_FILE = 100;
	/**
	 * Request code handled by both onActivityResult and onRequestPermissionsResult; a grant in the
	 * latter reopens the image chooser.
	 */
	public final static int                     REQUEST_PERMISSION_STORAGE = 101;
	/**
	 * Pending upload callback from the page. onShowFileChooser answers any earlier one with null
	 * before storing a new one, and onActivityResult clears it after delivering a value.
	 */
	private ValueCallback<Uri[]>               mFilePathCallback;
	/**
	 * Absolute path of the temp file the camera was told to write into; used when the chooser
	 * returns success without a data URI.
	 */
	private String                              mCameraPhotoPath;
	private Uri                                 outputFileUri;
	/**
	 * Length in milliseconds of the animated scroll back to the top in moveTopScroll.
	 */
	private final static int                    kDURATION_SCROLL_TOP    = 700;
	/**
	 * Intent extra keys, each holding its own name as its value; initData reads them, and the
	 * banner id and code keys are also written back into the cancel result.
	 */
	public final static String kIS_BANNER = "kIS_BANNER";
	public final static String kKEY_ACTIVITY_TYPE   = "kKEY_ACTIVITY_TYPE";
	public final static String kKEY_URL             = "kKEY_URL";
	public final static String kKEY_LINK_TARGET     = "kKEY_LINK_TARGET";
	public final static String kKEY_LOGIN           = "kKEY_LOGIN";
	public final static String kKEY_COUPON_NONCE    = "kKEY_COUPON_NONCE";
	public final static String kKEY_COUPON_RESULT   = "kKEY_COUPON_RESULT";
	public final static String kKEY_PROPERTY        = "kKEY_PROPERTY";
	public static final String kKEY_USE_TOP_FRAME = "kKEY_USE_TOP_FRAME";
	public static final String kKEY_USE_BOTTOM_FRAME = "kKEY_USE_BOTTOM_FRAME";
	public static final String kKEY_USE_DO_NOT_OPEN_AGAIN = "kKEY_USE_DO_NOT_OPEN_AGAIN";
	public static final String kKEY_USE_DO_NOT_OPEN_TODAY = "kKEY_USE_DO_NOT_OPEN_TODAY";
	public static final String kKEY_USE_USE_SCROLL_TOP = "kKEY_USE_USE_SCROLL_TOP";
    public static final String kKEY_AUTH_HEADER = "kKEY_AUTH_HEADER";
    public static final String kKEY_USE_IMAGE_HTML_FRAME    = "kKEY_USE_IMAGE_HTML_FRAME";
    /**
     * Activity types read from kKEY_ACTIVITY_TYPE. createWebViewClient maps each one to a client
     * and throws for any other value, so callers must pass one of these four.
     */
    public final static int kACTIVITY_TYPE_VIEW      = 0;
    public final static int kACTIVITY_TYPE_LOGIN     = 1;
    public final static int kACTIVITY_TYPE_COUPON    = 2;
    public final static int kACTIVITY_TYPE_AGREEMENT = 3;

    /**
     * Result code set when loadUrl throws; the result intent then carries an "exception" extra
     * with the exception as JSON text.
     */
    public final static int kRESULT_CODE_EXCEPTION   = 3000;

	/**
	 * Heights in dp reserved above and below the WebView when the top or bottom bar is shown;
	 * setupView converts them to pixel margins.
	 */
	private final static int kMARGIN_TOP_DP                 = 44;
	private final static int kMARGIN_BOTTOM_DP              = 44;

	public static final String kBANNER_ID = "kBANNER_ID";
	public static final String kBANNER_CODE = "kBANNER_CODE";
	/**
	 * Banner identity, read only when kIS_BANNER is set; sent with every platform log call and
	 * returned in the cancel result.
	 */
	private int mBannerId;
	private String mBannerCode;

    private int     mActivityType;
    private String  mContentUrl;
    /**
     * Defaults to an empty string in initData, so the equals checks against provider key names
     * never meet null.
     */
    private String  mLogin;

	/**
	 * Frame flags from the extras, all forced off when the URL carries clearview=true.
	 * Close-command URLs can switch the two do-not-open flags on at run time so finish() records
	 * the choice.
	 */
	private boolean mUseTopFrame;
	private boolean mUseBottomFrame;
	private boolean mUseDoNotOpenAgain;
	private boolean mUseDoNotOpenToday;
	private boolean mUseScrollTop;
	private boolean mAuthHeader;
	private boolean mIsBanner;
	/**
	 * Set after the first finished page so the banner "view" event is logged once per activity,
	 * not on every navigation.
	 */
	private boolean mLoadedBannerUrl;

	/**
	 * Alias of this activity, used from the inner and anonymous classes.
	 */
	private Activity mActivity;

	ProgressBar mProgressBar;

	Button mBtnCloseWindow;

	Button mBtnBack;

	CheckBox mDontOpenToday;

	CheckBox mDontOpenNever;

	WebView mWebView;

    /**
     * Scales by densityDpi / 160, the baseline density; for example 28 dp at 480 dpi gives 28 * 3
     * = 84 px. The int cast truncates, so a fractional pixel is dropped.
     */
    static public int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int) (dp * (metrics.densityDpi / 160f));
        return px;
    }

    /**
     * Removes every WebView cookie before the first load so the session starts without cookies
     * left by earlier pages. From API 21 removal is asynchronous and the flush runs in its
     * callback once removal has finished; older versions use the legacy sync manager, creating it
     * when needed. Failures are only logged, so loading still goes ahead.
     */
    private void clearCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();

            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            CookieManager.getInstance().flush();
                        }
                    }
                });
            } else {
                CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
                if (cookieSyncManager == null) {
                    cookieSyncManager = CookieSyncManager.createInstance(this);
                }

                cookieManager.removeAllCookie();
                cookieSyncManager.sync();
            }
        }  catch (Exception e) {
            MocaaLog.logError(TAG, "Exception : " + e);
        }
    }
	
	/**
	 * Picks the navigation handler from mActivityType, so it must run after initData. An unknown
	 * type throws IllegalArgumentException out of onCreate.
	 */
	private WebViewClient createWebViewClient() {
	    switch (mActivityType) {
	    case kACTIVITY_TYPE_VIEW:
	        return new InAppWebViewClient();
	        
	    case kACTIVITY_TYPE_LOGIN:
	        return new InAppWebLoginClient();
	        
	    case kACTIVITY_TYPE_COUPON:
	        return new InAppWebCouponClient();
	        
	    case kACTIVITY_TYPE_AGREEMENT:
	    	return new InAppWebAgreementClient();
	        
	    default:
	        throw new IllegalArgumentException();
	    }
	}

	/**
	 * Takes the top of the window's visible display frame as the status bar height; setupView adds
	 * it to the WebView's top margin.
	 */
	public int getStatusBarHeight(){
        Rect rectangle = new Rect();
        Window window = mActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

	private void hideProgress() {
		if(mProgressBar != null)
			mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Requires the launching intent to carry extras and a kKEY_URL value, since both are used
	 * without checks.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		mActivityType   = bundle.getInt(kKEY_ACTIVITY_TYPE);
		mContentUrl     = bundle.getString(kKEY_URL);
		mLogin          = bundle.getString(kKEY_LOGIN, "");

		// Swaps the header logo image when the login key equals either of the two provider key
		// names compared here.
		if(mLogin.equals(LoginProviderType.NINTENDO_DEV.getLoginTypeKeyName()) || mLogin.equals(LoginProviderType.NINTENDO.getLoginTypeKeyName())) {
			ImageView lIvLogo = findViewById(R.id.layoutLoginLogo);
			lIvLogo.setImageResource(R.drawable.nintendo);
		}

		// Query parameter names are matched case-insensitively, so ClearView and clearview behave
		// the same, but the value is compared as written, so clearview=TRUE does not count.
		Uri lContentUrl = Uri.parse(mContentUrl);
		Map<String, String> lQueryParams = new HashMap<>();
		boolean lClearView = false;
		for (String lKey : lContentUrl.getQueryParameterNames()) {

			String lQueryParamKey = lKey.toLowerCase();

			switch (lQueryParamKey) {
				case "clearview":
					lClearView = lContentUrl.getQueryParameter(lKey).equals("true");
					break;

				case "safetycolor":
					// The value gets a '#' prefix and is parsed as a colour, so safetycolor=ff0000
					// paints the root view red; a value Color.parseColor rejects throws
					// IllegalArgumentException out of onCreate.
					String htmlColor = String.format("#%s", lContentUrl.getQueryParameter(lKey));
					getWindow().getDecorView().getRootView().setBackgroundColor(Color.parseColor(htmlColor));
					break;
			}
		}
		// clearview=true overrides the extras and hides every optional frame element.
		if(lClearView) {
			this.mUseTopFrame = false;
			this.mUseBottomFrame = false;
			this.mUseDoNotOpenAgain = false;
			this.mUseDoNotOpenToday = false;
			this.mUseScrollTop = false;
		}
		else {
			this.mUseTopFrame = bundle.getBoolean(kKEY_USE_TOP_FRAME);
			this.mUseBottomFrame = bundle.getBoolean(kKEY_USE_BOTTOM_FRAME);
			this.mUseDoNotOpenAgain = bundle.getBoolean(kKEY_USE_DO_NOT_OPEN_AGAIN);
			this.mUseDoNotOpenToday = bundle.getBoolean(kKEY_USE_DO_NOT_OPEN_TODAY);
			this.mUseScrollTop = bundle.getBoolean(kKEY_USE_USE_SCROLL_TOP);
		}
		// The auth-header and banner flags are read whether or not clearview is set.
		this.mAuthHeader  = bundle.getBoolean(kKEY_AUTH_HEADER);
		this.mIsBanner = bundle.getBoolean(kIS_BANNER);
		if (this.mIsBanner) {
			this.mBannerId = bundle.getInt(kBANNER_ID);
			this.mBannerCode = bundle.getString(kBANNER_CODE);
		}
	}

	private void linkToUrl(String pViewUrl, String pViewType, JSONObject pParams) {

		try {

			String lViewUrl = Uri.parse(URLDecoder.decode(pViewUrl, "utf-8")).normalizeScheme().toString();

			StringBuilder sb = new StringBuilder(lViewUrl);
			Iterator<String> keys = pParams.keys();
			while(keys.hasNext()){
				String lKey = keys.next();
				String lValue = pParams.getString(lKey);
				sb.append(sb.toString().contains("?") ? "&" : "?");
				sb.append(lKey).append("=").append(lValue);
			}

			if(pViewType.equals("out")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString())));
			} else {
				mWebView.loadUrl(sb.toString());
			}
		}catch (Exception e){

		}
	}
	
	/**
	 * Loads mContentUrl, adding the SDK's WebView headers when kKEY_AUTH_HEADER was set. If
	 * loading throws, the activity ends with kRESULT_CODE_EXCEPTION; the "exception" extra is
	 * added only when the JSON conversion itself succeeds.
	 */
	private void loadUrl() {
		try {
			if(mAuthHeader) {
				Map<String, String> lHeader = MocaaSDK.getWebViewHeader();
				mWebView.loadUrl(this.mContentUrl , lHeader);
			} else {
				mWebView.loadUrl(this.mContentUrl);
			}
		}catch (Exception e) {
			Intent returnIntent = new Intent();
			try {
				returnIntent.putExtra("exception", MocaaUtils.exceptionToJson(e, null).toString());
			}catch (Exception ex) {

			}
			setResult(kRESULT_CODE_EXCEPTION, returnIntent);
			finish();
		}
	}

	/**
	 * Animates scrollX and scrollY to 0 together over kDURATION_SCROLL_TOP ms through the view's
	 * scroll property setters; the other branch jumps there at once.
	 */
	private void moveTopScroll() {
		if (Build.VERSION.SDK_INT > 10) {
			ObjectAnimator anim1 = ObjectAnimator.ofInt(mWebView, "scrollX", 0);
			ObjectAnimator anim2 = ObjectAnimator.ofInt(mWebView, "scrollY", 0);

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.setDuration(kDURATION_SCROLL_TOP);
			animatorSet.playTogether(anim1, anim2);
			animatorSet.start();
		}else {
			mWebView.scrollTo(0, 0);
		}
	}
	
	/**
	 * Shows the back button only while the WebView has history to go back to; INVISIBLE rather
	 * than GONE keeps its space in the top bar.
	 */
	private void refreshBackButton() {
		if (mUseTopFrame) {
			mBtnBack.setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Wires the buttons, configures the WebView and fits it between the optional top and bottom
	 * bars. It reads the frame flags, mActivityType and mLogin, so initData must run first.
	 */
	private void setupView() {
		mProgressBar    = findViewById(R.id.proWebLoading);
		mProgressBar.setVisibility(View.GONE);
		mBtnCloseWindow = findViewById(R.id.btnCloseWindow);
		// Both close buttons finish with RESULT_CANCELED; for a banner the result also carries its
		// id and code so the caller can tell which banner was closed.
		mBtnCloseWindow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mIsBanner) {
					setResult(RESULT_CANCELED);
				} else {
					Intent data = new Intent();
					data.putExtra(kBANNER_ID, mBannerId);
					data.putExtra(kBANNER_CODE, mBannerCode);
					setResult(RESULT_CANCELED, data);
				}
				finish();
			}
		});

		((Button)findViewById(R.id.btnCloseWindowBottom)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mIsBanner) {
					setResult(RESULT_CANCELED);
				} else {
					Intent data = new Intent();
					data.putExtra(kBANNER_ID, mBannerId);
					data.putExtra(kBANNER_CODE, mBannerCode);
					setResult(RESULT_CANCELED, data);
				}
				finish();
			}
		});
		Button btnScrollTop = findViewById(R.id.btnScrollTop);
		btnScrollTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveTopScroll();
			}
		});

		mBtnBack = findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mWebView.canGoBack()) mWebView.goBack();
			}
		});

		mDontOpenToday = findViewById(R.id.chkDontOpenToday);
		mDontOpenNever = findViewById(R.id.chkDontOpenNaver);

		TextView txtDontOpenToday = findViewById(R.id.txtDontOpenToday);
		TextView txtDontOpenNever = findViewById(R.id.txtDontOpenNaver);

		// Created before the WebView lookup, so an invalid activity type throws before any WebView
		// setup.
		WebViewClient lWebClient = createWebViewClient();
		
		mWebView = findViewById(R.id.webContentView);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.setWebViewClient(lWebClient);
		mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mWebView.setVerticalScrollBarEnabled(false);

        // The agreement type gets no chrome client, so popups and file inputs on that page get the
        // WebView's default handling.
        switch (mActivityType) {
            case kACTIVITY_TYPE_VIEW:
            case kACTIVITY_TYPE_COUPON:
            case kACTIVITY_TYPE_LOGIN:
                mWebView.setWebChromeClient(new InAppWebChromeClient());
                break;
            default:
                break;
        }

		final WebSettings webSettings = mWebView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// With multiple-window support, window.open and target=_blank links reach onCreateWindow
		// in the chrome client instead of loading in place.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);


		View layoutTop = findViewById(R.id.layoutTop);
		View layoutBottom = findViewById(R.id.layoutBottom);

		float lTopPixel = 0f;
		float lBottomPixel = 0f;
		// Each margin starts at 0 dp and takes the bar height only when that bar is shown; a
		// hidden bar is GONE and leaves no gap.
		if(!mUseTopFrame) {
			layoutTop.setVisibility(View.GONE);
		}else {
			lTopPixel = kMARGIN_TOP_DP;
		}
		if(!mUseBottomFrame) {
			layoutBottom.setVisibility(View.GONE);
		}else {
			// The floating scroll-top button is hidden whenever the bottom bar is shown, and also
			// when scroll-top was not requested.
			btnScrollTop.setVisibility(View.GONE);
			lBottomPixel = kMARGIN_BOTTOM_DP;
		}

		if (!mUseScrollTop) {
		    btnScrollTop.setVisibility(View.GONE);
        }

		if(!mUseDoNotOpenAgain) {
			mDontOpenNever.setVisibility(View.GONE);
			txtDontOpenNever.setVisibility(View.GONE);
		}

		if(!mUseDoNotOpenToday) {
			mDontOpenToday.setVisibility(View.GONE);
			txtDontOpenToday.setVisibility(View.GONE);
		}

		int lStatusBarHeight = getStatusBarHeight();

		// From API 28, in portrait, a display cutout replaces the status bar height with the sum
		// of all four safe insets, so a top inset of 80 px and zero elsewhere gives 80 px.
		// getRootWindowInsets is null while the view is not attached, and then the visible-frame
		// value is kept.
		if (Build.VERSION.SDK_INT >= 28) {
			Configuration configuration = this.getResources().getConfiguration();
			if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				View parentLayout = getWindow().getDecorView().getRootView();
				WindowInsets windowInsets = parentLayout.getRootWindowInsets();
				if (windowInsets != null) {
					DisplayCutout displayCutout = windowInsets.getDisplayCutout();
					if (displayCutout != null) {
						lStatusBarHeight = displayCutout.getSafeInsetBottom() + displayCutout.getSafeInsetRight() + displayCutout.getSafeInsetLeft() + displayCutout.getSafeInsetTop();
					}
				}
			}
		}

		// Top margin is the bar height converted by MocaaUtils.dpToPixel plus the status or cutout
		// height; both margins are truncated to int when applied to the WebView's existing layout
		// params.
		float pixelTop =  MocaaUtils.dpToPixel(this, lTopPixel) + lStatusBarHeight;
		float pixelBottom = MocaaUtils.dpToPixel(this, lBottomPixel);
		RelativeLayout.LayoutParams lParam = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
		lParam.setMargins(0, (int) pixelTop, 0, (int) pixelBottom);

		// Apple loginview, close button view add
		if(mLogin.equals(LoginProviderType.APPLE.getLoginTypeKeyName())) {
			// For this login type the page gets a white background, and a 28 by 28 dp close image
			// is pinned 10 dp from the top-right corner in a full-screen overlay added over the
			// content; tapping it cancels without banner data.
			mWebView.setBackgroundColor(Color.WHITE);

			Button lBtnCloseWindow = new Button(this);
			lBtnCloseWindow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			RelativeLayout layout = new RelativeLayout(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layout.setLayoutParams(params);

			RelativeLayout.LayoutParams btnParam                = new RelativeLayout.LayoutParams(convertDpToPixel(28f, this.getApplicationContext()), convertDpToPixel(28f, this.getApplicationContext()));
			lBtnCloseWindow.setLayoutParams(btnParam);
			btnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			btnParam.topMargin   = convertDpToPixel(10f, this.getApplicationContext());
			btnParam.rightMargin = convertDpToPixel(10f, this.getApplicationContext());

			Drawable closeDrawable = ContextCompat.getDrawable(this, R.drawable.com_welbelor_mocaa_apple_close);
			lBtnCloseWindow.setBackground(closeDrawable);
			layout.addView(lBtnCloseWindow);
			addContentView(layout, params);
		}
	}

	private void showProgress() {
        if(mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
    }

	/**
	 * Close buttons and command URLs end through here, so the do-not-open choices are recorded
	 * before closing. A box counts only when its feature flag is on; the close-command handlers
	 * set flag and box together, so the choice is saved even when the box was hidden. Both lists
	 * store mContentUrl, the URL first launched, not the page on screen.
	 */
	@Override
	public void finish() {
		if (mUseDoNotOpenAgain && mDontOpenNever.isChecked()) {
			MocaaDoNotOpenNeverList.getInstance(this).addURL(mContentUrl);
		}
		if (mUseDoNotOpenToday && mDontOpenToday.isChecked()) {
			MocaaDoNotOpenTodayList.getInstance(this).addURL(mContentUrl);
		}
		super.finish();
	}

    /**
     * A non-null data string means the picker returned an item; otherwise a successful result with
     * a stored camera path is taken as a photo in that file and passed as a content URI from the
     * "<package>.fileprovider" authority. A cancelled or failed result delivers null. The callback
     * is cleared after use so a later chooser starts fresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_FILE && mFilePathCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null && data.getDataString() != null) {
                results = new Uri[]{Uri.parse(data.getDataString())};
            } else if (resultCode == RESULT_OK && mCameraPhotoPath != null) {
                results = new Uri[]{ FileProvider.getUriForFile(
                        mActivity,
                        mActivity.getPackageName() + ".fileprovider",
                        new File(mCameraPhotoPath))
                };
            }

            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else if (requestCode == REQUEST_PERMISSION_STORAGE) {
            MocaaSDK.getSdk().getPermission().onActivityResult(mActivity, requestCode, resultCode, data);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wzinappbrowser);
		// Set before anything else because the inner classes and showImageChooser use it; cookies
		// are cleared before loadUrl so the first request carries none from earlier sessions.
		mActivity = this;
		clearCookies();
		initData();
		setupView();
		loadUrl();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the storage request code is handled here; a grant reopens the chooser and a denial
        // changes nothing.
        if (requestCode == REQUEST_PERMISSION_STORAGE) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                showImageChooser();
            }
        }
    }

	/**
	 * Builds a chooser that offers a picker plus, when possible, a camera capture. The camera
	 * intent is set to null when no app resolves ACTION_IMAGE_CAPTURE or the temp file cannot be
	 * created, and the chooser then shows the picker alone. The photo path is kept in
	 * mCameraPhotoPath for onActivityResult.
	 */
	public void showImageChooser() {
		Intent takePictureIntent = null;
		String packageName = mActivity.getPackageName();
	    try {
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) == null) {
                throw new Exception("Failed to resolveActivity for ACTION_IMAGE_CAPTRUE. Maybe no camera.");
            }

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File mediaStorageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            // createTempFile adds a random part before the .jpg suffix, so two photos taken in the
            // same second still get distinct files in the app's external pictures directory.
            File image = File.createTempFile(imageFileName, ".jpg", mediaStorageDir);
            Uri photoUri = FileProvider.getUriForFile(mActivity, packageName + ".fileprovider", image);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            mCameraPhotoPath = image.getAbsolutePath();
        } catch (Exception ex) {
            takePictureIntent = null;
            MocaaLog.logWarn(TAG, ex.toString());
        }

        Intent contentSelectionIntent;
        // From API 31 the SDK's own PhotoPickerActivity is started by class with a
        // package-specific action and a mediaType extra; older versions use the system GET_CONTENT
        // picker limited to openable images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
            contentSelectionIntent = new Intent(mActivity, PhotoPickerActivity.class);
            contentSelectionIntent.setAction(packageName + ".ACTION_PHOTO");
            contentSelectionIntent.putExtra("mediaType", PhotoPickerActivity.MediaType.MimeType.name());
            contentSelectionIntent.setType("image/*");

        } else {
            contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
        }

		// The camera intent is added as an extra initial choice beside the picker; either way the
		// result comes back under REQUEST_SELECT_FILE.
		Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Image Chooser");
		if (takePictureIntent != null) {
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
		}
		mActivity.startActivityForResult(chooserIntent, REQUEST_SELECT_FILE);
	}

	/**
	 * Attached for the view, coupon and login types.
	 */
	private class InAppWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			
		}
		
		/**
		 * Creates a child WebView and hands it to the requesting page through the transport
		 * message. The child's client sends every navigation to another app via ACTION_VIEW and
		 * returns true, so nothing loads inside it; when no app handles the URL the navigation is
		 * only logged. Banner pages log a "link" event for each popup.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			WebView newWebView = new WebView(InAppBrowserActivity.this);
			view.addView(newWebView);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();

			// links opened in a new window go to an external app
			newWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(url));
					try {
						InAppBrowserActivity.this.startActivity(browserIntent);
					} catch (ActivityNotFoundException e) {
						MocaaLog.logWarn(TAG, e.toString());
					}
					return true;
				}
			});

			if (mIsBanner) {
				MocaaSDK.writePlatformLogByBannerInfo(InAppBrowserActivity.this, mBannerId, mBannerCode, "link", null);
			}
			return true;
		}
        /**
         * Any earlier pending callback is answered with null first so its file input is released
         * before the new one is stored. Returning true tells WebView this client will deliver the
         * result. From API 23 a missing camera permission is requested through the SDK helper: a
         * grant opens the chooser, a denial answers the callback with null and clears it.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    MocaaSDK.getSdk().getPermission().request(mActivity, "MOCAA_PERMISSION_CAMERA", new MocaaListener.ApiListener() {
                        @Override
                        public void onResult(MocaaApiResult result) {
                            if (result.isSuccess()) {
                                showImageChooser();
                            } else {
                                if (mFilePathCallback != null) {
                                    mFilePathCallback.onReceiveValue(null);
                                    mFilePathCallback = null;
                                }
                            }
                        }
                    });
                } else
                    showImageChooser();
            } else {
                // Build.VERSION.SDK_INT 가 23 미만 버전에서는 카메라 권한과 상관 없이 카메라 실행
                showImageChooser();
            }
            return true;
        }
	}
	
	private class InAppWebViewClient extends WebViewClient {
		private static final String kCLOSE_PREFIX = "wmp://Close#";
		private static final String kLINK_PREFIX = "wmp://Link?";
		private static final String kSESSION_TIMEOUT_PREFIX = "wmp://SessionTimeout#";
		
		private String preUrl = "";
		
		public InAppWebViewClient() {
			super();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MocaaLog.logDebug(TAG, "[star] pre url : " + this.preUrl);
			MocaaLog.logDebug(TAG, "[star]     url : " + url);
			super.onPageStarted(view, url, favicon);
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideProgress();
			refreshBackButton();
			// Only the first finished page of a banner logs the "view" event.
			if (mIsBanner && !mLoadedBannerUrl) {
				mLoadedBannerUrl = true;
				MocaaSDK.writePlatformLogByBannerInfo(InAppBrowserActivity.this, mBannerId, mBannerCode, "view", null);
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			hideProgress();
			refreshBackButton();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    MocaaLog.logDebug(TAG, "[over] pre url : " + this.preUrl);
	        MocaaLog.logDebug(TAG, "[over]     url : " + url);
			String lDecodedUrl;
			try {
				lDecodedUrl = URLDecoder.decode(url, "utf-8").toLowerCase();
			}catch (Exception e) {
				MocaaLog.logError(TAG, "exception : " + e.getMessage());
				return false;
			}

			if (lDecodedUrl.startsWith(kSESSION_TIMEOUT_PREFIX.toLowerCase())) {
				finish();

				return true;
			}else if (lDecodedUrl.startsWith(kCLOSE_PREFIX.toLowerCase())) {
				if(lDecodedUrl.toLowerCase().contains("today=true")) {
					mUseDoNotOpenToday = true;
					mDontOpenToday.setChecked(true);
				}
				if(lDecodedUrl.toLowerCase().contains("never=true")) {
					mUseDoNotOpenAgain = true;
					mDontOpenNever.setChecked(true);
				}
				finish();
				return true;
			}else if (url != null && lDecodedUrl.startsWith(kLINK_PREFIX.toLowerCase())) {
				// Parameters come from the raw url rather than the decoded copy, so Uri does the
				// decoding; v defaults to "in" and a missing url becomes an empty string.
				Uri lUri = Uri.parse(url);
				String lViewType =  lUri.getQueryParameter("v") != null ? lUri.getQueryParameter("v") : "in";
				String lViewUrl = lUri.getQueryParameter("url") != null ? lUri.getQueryParameter("url") : "";
				// wet=true requests a ticket first, and the link then opens later in the listener
				// with welbelor_email_ticket appended, empty unless the request succeeds with
				// server code 1 and a response.
				Boolean lNeedTicket = lUri.getBooleanQueryParameter("wet", false);

				try {
					JSONObject params = new JSONObject();
					if(!lNeedTicket) {
						linkToUrl(lViewUrl, lViewType, params);
					}else {
						RequestFactory.makeWelbelorEmailTicketRequest(mActivity,  new MocaaListener.ApiListener() {
							@Override
							public void onResult(MocaaApiResult result) {
								try {
									String lWelbelorEmailTicket = "";
									if(result.isSuccess()) {
										if(result.getServerReturnCode() == 1) {
											if(result.getResponse() != null) {
												lWelbelorEmailTicket = result.getResponse().optString("welbelor_email_ticket", "");
											}
										}
									}

									params.put("welbelor_email_ticket", lWelbelorEmailTicket);
									linkToUrl(lViewUrl, lViewType, params);

								}catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).request();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;
			}else if (mIsBanner && url != null && url.startsWith("intent://")) {
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					PackageManager pm = getPackageManager();
					if (pm.getLaunchIntentForPackage(intent.getPackage()) != null) {
						startActivity(intent);
					} else {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setPackage("com.android.vending");
						marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
						startActivity(marketIntent);
					}
					MocaaSDK.writePlatformLogByBannerInfo(InAppBrowserActivity.this, mBannerId, mBannerCode, "link", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}else if(mIsBanner && url != null && url.startsWith("market://")) {
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					if (intent != null) {
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						startActivity(intent.setPackage("com.android.vending"));
					}
					MocaaSDK.writePlatformLogByBannerInfo(InAppBrowserActivity.this,mBannerId,mBannerCode,"link",null);
				} catch (URISyntaxException | ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			} else if (url != null && url.toLowerCase().startsWith("wmp://deeplink#")) {
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("deep_link", URLDecoder.decode(url, "utf-8"));
					MocaaSDK.notifyDeepLink(map);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			
			// Any other URL gets WebViewClient's default handling.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
	
	/**
	 * Client for the login type. It waits for a redirect to the app's own "<package>://mocaa" URL
	 * and returns its code and state as the result; unlike the view client, it loads every other
	 * non-command URL itself.
	 */
	private class InAppWebLoginClient extends WebViewClient {
        private static final String kCLOSE_PREFIX = "wmp://Close";
        private static final String kLINK_PREFIX = "wmp://Link?";
        
        private String preUrl = "";
        
        String finishUrlPrefix() {
            return getApplicationContext().getPackageName() + "://mocaa";
        }
        
        boolean isFinishUrl(String url) {
            if (url == null) {
                return false;
            }
            
            String prefix       = finishUrlPrefix();
            String uppercase    = prefix.toUpperCase();
            return url.startsWith(prefix) || url.startsWith(uppercase);
        }
        
        /**
         * A missing code or state becomes a null extra; the caller receives RESULT_OK either way.
         */
        private void finishWithCode(String url) {
            Uri     uri     = Uri.parse(url);
            String  code    = uri.getQueryParameter("code");
            
            Intent data = new Intent();
            data.putExtra("code", code);
            data.putExtra("state", uri.getQueryParameter("state"));
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MocaaLog.logDebug(TAG, "[star] pre url : " + this.preUrl);
            MocaaLog.logDebug(TAG, "[star]     url : " + url);
            super.onPageStarted(view, url, favicon);
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgress();
            refreshBackButton();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hideProgress();
            refreshBackButton();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MocaaLog.logDebug(TAG, "[over] pre url : " + this.preUrl);
            MocaaLog.logDebug(TAG, "[over]     url : " + url);
            String destinationUrl = url;
            try {
                destinationUrl = URLDecoder.decode(url, "utf-8");
            }
            catch (Exception e) {
                // not decodable (e.g. a bare %): checked as it is
            }
            
            // Checked before the wmp commands and on the decoded URL, so an encoded redirect also
            // completes the login.
            if(isFinishUrl(destinationUrl)) {
                finishWithCode(destinationUrl);
                return true;
            }

            if (destinationUrl.toLowerCase().startsWith(kCLOSE_PREFIX.toLowerCase())) {
                if (destinationUrl.toLowerCase().contains("today=true")) {
                    mUseDoNotOpenToday = true;
                    mDontOpenToday.setChecked(true);
                }

                if(destinationUrl.toLowerCase().contains("never=true")) {
                    mUseDoNotOpenAgain = true;
                    mDontOpenNever.setChecked(true);
                }
                finish();
                return true;
            } else if (url != null && destinationUrl.toLowerCase().startsWith(kLINK_PREFIX.toLowerCase())) {
                Uri lUri = Uri.parse(url);
                String lViewType =  lUri.getQueryParameter("v") != null ? lUri.getQueryParameter("v") : "in";
                String lViewUrl = lUri.getQueryParameter("url") != null ? lUri.getQueryParameter("url") : "";
                Boolean lNeedTicket = lUri.getBooleanQueryParameter("wet", false);

                try {
                    JSONObject params = new JSONObject();
                    if(!lNeedTicket) {
                        linkToUrl(lViewUrl, lViewType, params);
                    }else {
                        RequestFactory.makeWelbelorEmailTicketRequest(mActivity,  new MocaaListener.ApiListener() {
                            @Override
                            public void onResult(MocaaApiResult result) {
                                try {
                                    String lWelbelorEmailTicket = "";
                                    if(result.isSuccess()) {
                                        if(result.getServerReturnCode() == 1) {
                                            if(result.getResponse() != null) {
                                                lWelbelorEmailTicket = result.getResponse().optString("welbelor_email_ticket", "");
                                            }
                                        }
                                    }

                                    params.put("welbelor_email_ticket", lWelbelorEmailTicket);
                                    linkToUrl(lViewUrl, lViewType, params);

                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).request();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

            // Every other navigation loads in this same WebView; returning true stops WebView from
            // loading it a second time.
            view.loadUrl(url);
            return true;
        }
        
        /**
         * Reuses stored credentials for this host and realm when the handler allows it and the
         * WebView returns a two-item id and password pair; otherwise the user is asked.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();
            String  id          = null;
            String  password    = null;
            if (reuseHttpAuthUsernamePassword && view != null) {
                String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                if (credentials != null && credentials.length == 2) {
                    id = credentials[0];
                    password = credentials[1];
                }
            }
            
            if (id != null && password != null) {
                handler.proceed(id, password);
                return;
            }
            
            showHttpAuthDialog(view, handler, host, realm);
        }
        
        /**
         * The dialog cannot be cancelled, so the user must press OK or Cancel, which either
         * proceeds or cancels the handler. OK first stores the pair in the WebView for this host
         * and realm, so a later challenge for the same realm can reuse it without asking.
         */
        private void showHttpAuthDialog(final WebView webview, final HttpAuthHandler handler, final String host, final String realm) {
            LayoutInflater      layoutInflater      = LayoutInflater.from(mActivity);
            final View          textEntryView       = layoutInflater.inflate(R.layout.activity_wzinappbrowser_basicauth_form, null);
            AlertDialog.Builder alertBuilder        = new AlertDialog.Builder(mActivity);
            alertBuilder.setTitle(realm).setView(textEntryView).setCancelable(false);
            
            alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    EditText edtId  = textEntryView.findViewById(R.id.txtId);
                    EditText edtPwd = textEntryView.findViewById(R.id.txtPassword);
                    String id       = edtId.getText().toString();
                    String password = edtPwd.getText().toString();
                    
                    webview.setHttpAuthUsernamePassword(host, realm, id, password);
                    handler.proceed(id, password);
                }
            });
            
            alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    handler.cancel();
                }
            });
            
            AlertDialog dialog = alertBuilder.create();
            dialog.show();
        }
    }

	private class InAppWebCouponClient extends WebViewClient {
	    private static final String kCLOSE_PREFIX = "wmp://Close#";
	    private static final String kCOMPLETE_PREFIX = "wmp://Coupon#";
	    private static final String kSESSION_TIMEOUT_PREFIX = "wmp://SessionTimeout#";
	    
	    private String preUrl = "";
	    
	    public InAppWebCouponClient() {
	        super();

	    }
	    
	    private void finishWithCode(String url) {
	        String code = url.substring(kCOMPLETE_PREFIX.length());
	        HostActivity.raiseCouponListener(code);
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        MocaaLog.logDebug(TAG, "[star] pre url : " + this.preUrl);
	        MocaaLog.logDebug(TAG, "[star]     url : " + url);
	        super.onPageStarted(view, url, favicon);
	        showProgress();
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	        hideProgress();
	        refreshBackButton();
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        hideProgress();
	        refreshBackButton();
	        super.onReceivedError(view, errorCode, description, failingUrl);
	    }
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        MocaaLog.logDebug(TAG, "[over] pre url : " + this.preUrl);
	        MocaaLog.logDebug(TAG, "[over]     url : " + url);
	        
	        String lDecodedUrl;
	        String lCouponUrl;
	        try {
	            // lower case for the comparisons; the coupon code is read from lCouponUrl, in its own case
	            lCouponUrl = URLDecoder.decode(url, "utf-8");
	            lDecodedUrl = lCouponUrl.toLowerCase();
	        } catch (Exception e) {
	            MocaaLog.logError(TAG, "exception : " + e.getMessage());
	            return false;
	        }

	        if (lDecodedUrl.startsWith(kSESSION_TIMEOUT_PREFIX.toLowerCase())) {
	            finish();

	            return true;
	        }
	        else if (lDecodedUrl.startsWith(kCOMPLETE_PREFIX.toLowerCase())) {
	            // This branch does not call finish(), so the page stays open after the code is
	            // delivered.
	            finishWithCode(lCouponUrl);
	            return true;
	        } else if (lDecodedUrl.startsWith(kCLOSE_PREFIX.toLowerCase())) {
				if(lDecodedUrl.toLowerCase().contains("today=true")) {
					mUseDoNotOpenToday = true;
					mDontOpenToday.setChecked(true);
				}
				if(lDecodedUrl.toLowerCase().contains("never=true")) {
					mUseDoNotOpenAgain = true;
					mDontOpenNever.setChecked(true);
				}

	            finish();
	            return true;
	        }

	        // Loaded here and remembered as preUrl, which the next callback logs.
	        view.loadUrl(url);
	        this.preUrl = url;
	        
	        return true;
	    }
	}

	private class InAppWebAgreementClient extends WebViewClient {
		private static final String kAGREEMENT_TRUE_PREFIX = "wmp://Agreement#";

		private String preUrl = "";

		public InAppWebAgreementClient() {
			super();

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MocaaLog.logDebug(TAG, "[star] pre url : " + this.preUrl);
			MocaaLog.logDebug(TAG, "[star]     url : " + url);
			super.onPageStarted(view, url, favicon);
			showProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideProgress();
			refreshBackButton();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			hideProgress();
			refreshBackButton();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MocaaLog.logDebug(TAG, "[over] pre url : " + this.preUrl);
			MocaaLog.logDebug(TAG, "[over]     url : " + url);

			String lDecodedUrl;
			try {
				lDecodedUrl = URLDecoder.decode(url, "utf-8").toLowerCase();
			} catch (Exception e) {
				MocaaLog.logError(TAG, "exception : " + e.getMessage());
				return false;
			}

			if (lDecodedUrl.startsWith(kAGREEMENT_TRUE_PREFIX.toLowerCase())) {
				Intent returnIntent = new Intent();
				if(lDecodedUrl.toLowerCase().contains("agree=true")) {
					returnIntent.putExtra("isAgreement", true);
					setResult(RESULT_OK, returnIntent);
				}else {
					returnIntent.putExtra("isAgreement", false);
					setResult(RESULT_CANCELED, returnIntent);
				}
				finish();
				return true;
			} else {
				// Other URLs get WebViewClient's default handling.
				return super.shouldOverrideUrlLoading(view, url);
			}

		}
	}
}
