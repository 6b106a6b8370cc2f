/*
 * Opens a sign-in URL in a custom tab, using Chrome when the package manager lists it, and hands
 * back the result that arrives through the com.welbelor.mocaa.customtabs scheme. The first
 * instance, kept in the static mOwn, shows the page. An instance started by the redirect copies
 * code and state into mOwn's intent, relaunches mOwn as single top and finishes. When mOwn later
 * resumes without a URL, it returns RESULT_OK with code and state if a redirect was recorded, and
 * RESULT_CANCELED otherwise.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.util.HashMap;

public class CustomTabsActivity extends Activity {
    private static final String TAG = MocaaLog.MocaaModule.MocaaInAppBrowser.toString();
    public static final String kKEY_URL = "kKEY_URL";

    private final String PACAKAGE_NAME_CHROME = "com.android.chrome";
    private final String FIXED_CUSTOM_SCHEME = "com.welbelor.mocaa.customtabs";

    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;

    /**
     * Static, so that a redirect instance can reach the one showing the page. It is set by the
     * first onCreate and cleared by that same instance's onDestroy.
     */
    private static CustomTabsActivity mOwn = null;
    private static boolean mChromeCustomTabsUsable = false;
    private static Intent mParentIntent = null;

    private boolean mReady = true;

    /**
     * Binds once to Chrome's custom tabs service and warms it up. The client is nulled again on
     * disconnect or unbind.
     */
    private void bindCustomTabsService(Activity activity) {
        if (mClient != null) {
            return;
        }

        CustomTabsClient.bindCustomTabsService(activity, this.PACAKAGE_NAME_CHROME, mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                mClient = customTabsClient;
                mClient.warmup(0L);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mClient = null;
            }
        });
    }

    /**
     * Returns every query parameter of the intent's data URI, but only when its lower-cased scheme
     * is the fixed custom scheme. With no data or another scheme the map is empty, which callers
     * read as no result.
     */
    private HashMap<String, String> getResult(Intent intent) {
        HashMap<String, String> queryParams = new HashMap<>();

        Uri uri = intent.getData();
        if (uri == null) {
            return queryParams;
        }

        MocaaLog.logDebug(TAG, "login result - " + uri.toString() + ": " + this);

        if (TextUtils.equals(uri.getScheme().toLowerCase(), this.FIXED_CUSTOM_SCHEME)) {
            for (String key : uri.getQueryParameterNames()) {
                queryParams.put(key, uri.getQueryParameter(key));
            }
        }

        return queryParams;
    }

    public static void setParentIntent(Intent intent) {
        CustomTabsActivity.mParentIntent = intent;
    }

    private void showLoginPage(Uri uri) {
        CustomTabsIntent intent = new CustomTabsIntent.Builder().setShowTitle(true).setToolbarColor(Color.argb(0xFF, 220, 0, 0)).enableUrlBarHiding().build();

        intent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.intent.setData(uri);

        // Chrome is targeted only when it is listed as a handler for the URL; otherwise the system
        // chooses the browser.
        for (ResolveInfo info : getPackageManager().queryIntentActivities(intent.intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (TextUtils.equals(info.activityInfo.packageName, this.PACAKAGE_NAME_CHROME)) {
                intent.intent.setPackage(this.PACAKAGE_NAME_CHROME);
                mChromeCustomTabsUsable = true;
            }
        }

        intent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent.intent);
    }

    private void unbindCustomTabsService(Activity activity) {
        if (mConnection == null) {
            return;
        }

        activity.unbindService(mConnection);
        mClient = null;
        mConnection = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_tabs);

        MocaaLog.logDebug(TAG, "call onCreate(): " + this);

        if (mOwn == null) {
            mOwn = this;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        MocaaLog.logDebug(TAG, "call onDestroy(): " + this);

        if (this == mOwn) {
            mOwn = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        MocaaLog.logDebug(TAG, "call onNewIntent(): " + this);

        // Runs when the redirect relaunches this instance. The result is stored in this activity's
        // own intent extras, so the next onResume can return it.
        HashMap<String, String> queryParams = getResult(intent);
        if (queryParams.size() > 0) {
            getIntent().putExtra("BypassResult", true);
            getIntent().putExtra("code", queryParams.get("code"));
            getIntent().putExtra("state", queryParams.get("state"));

        } else {
            // Without query parameters, the BypassResult flag set by the redirect instance is
            // copied through.
            getIntent().putExtra("BypassResult", intent.getBooleanExtra("BypassResult", false));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        MocaaLog.logDebug(TAG, "call onPause(): " + this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MocaaLog.logDebug(TAG, "call onResume(): " + this);

        // The owning instance first opens any pending URL. It removes the extra first, so a later
        // resume does not open the URL again.
        if (this == mOwn) {
            String url = getIntent().getStringExtra(CustomTabsActivity.kKEY_URL);
            if (url != null) {

                getIntent().removeExtra(CustomTabsActivity.kKEY_URL);

                try {
                    showLoginPage(Uri.parse(url));
                    MocaaLog.logDebug(TAG, "remove open url, show login page: " + this);

                } catch (Exception e) {
                    MocaaLog.logError(TAG, "exception on onResume: " + e.getLocalizedMessage());
                    this.setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }

                return;
            }

            HashMap<String, String> queryParams = getResult(getIntent());
            if (queryParams.size() > 0) {

                // When a parent intent was registered, code and state go straight into it and no
                // activity result is set.
                if (CustomTabsActivity.mParentIntent != null) {
                    mParentIntent.putExtra("code", queryParams.get("code"));
                    mParentIntent.putExtra("state", queryParams.get("state"));
                }

            } else {

                // BypassResult marks a result that onNewIntent recorded from a redirect instance;
                // without it, the page was left without a result.
                if (getIntent().getBooleanExtra("BypassResult", false)) {
                    Intent intent = new Intent();
                    intent.putExtra("code", getIntent().getStringExtra("code"));
                    intent.putExtra("state", getIntent().getStringExtra("state"));
                    setResult(Activity.RESULT_OK, intent);

                } else {
                    setResult(Activity.RESULT_CANCELED, null);
                }
            }

            finish();
            return;
        }

        // A non-owner instance is the redirect target. It writes the result, or a false flag, into
        // mOwn's intent and restarts mOwn, which receives it in onNewIntent and onResume.
        HashMap<String, String> queryParams = getResult(getIntent());
        if (queryParams.size() > 0) {
            mOwn.getIntent().putExtra("BypassResult", true);
            mOwn.getIntent().putExtra("code", queryParams.get("code"));
            mOwn.getIntent().putExtra("state", queryParams.get("state"));
        } else {
            mOwn.getIntent().putExtra("BypassResult", false);
        }

        // SINGLE_TOP lets an existing mOwn at the top take the intent through onNewIntent, and
        // setPackage keeps the intent within this app.
        mOwn.getIntent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mOwn.getIntent().setPackage(getPackageName());

        startActivity(mOwn.getIntent());

        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        MocaaLog.logDebug(TAG, "call onStart(): " + this);

        if (this == mOwn) {
            bindCustomTabsService(this);
        }
    }

    @Override
    protected void onStop() {

        // Unbinding runs in every instance's onStop but returns at once for an instance that never
        // bound.
        unbindCustomTabsService(this);
        super.onStop();

        MocaaLog.logDebug(TAG, "call onStop(): " + this);
    }
}
