/*
 * Asks the user for one Android runtime permission named by the intent's request key and finishes
 * with RESULT_OK or RESULT_CANCELED. onCreate turns the key into a permission name and a
 * string-resource key, and records in the SDK config whether the permission was denied before. It
 * then finishes at once if the permission is already granted, shows the open-settings dialog if
 * the system will no longer prompt, or shows the intro dialog, which calls requestPermissions.
 * onRequestPermissionsResult finishes with RESULT_OK or moves on to the after-deny dialog. All
 * three dialogs go through showDialog, which skips a dialog whose flag is off and runs its
 * follow-up at once.
 */
package com.welbelor.mocaa.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welbelor.mocaa.MocaaConfig;
import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity {

	private final static String TAG = PermissionsActivity.class.getSimpleName();
	public static final String REQUEST_PERMISSION_KEY = "requestKey";
	public static final String REQUEST_PERMISSION_SHOW_INTRO = "showIntro";
	public static final String REQUEST_PERMISSION_SHOW_AFTER_DENY = "showAfterDeny";
	public static final String REQUEST_PERMISSION_SHOW_OPEN_SETTINGS = "showOpenSettings";
	public static final int REQUEST_CODE = 101;

	/**
	 * Expands to e.g. "com_welbelor_camera_permission_ok" for resource key "camera" and local key
	 * "ok".
	 */
	private final String RESOURCE_STRING_PERMISSION_TEMPLATE = "com_welbelor_%s_permission_%s";
	/**
	 * Stripped from the request key: "MOCAA_PERMISSION_CAMERA" gives permission name "CAMERA",
	 * Android permission "android.permission.CAMERA" and resource key "camera".
	 */
	private final String MOCAA_PERMISSION_PREFIX = "MOCAA_PERMISSION_";
	private final String ANDROID_PERMISSION_PREFIX = "android.permission.";

	private interface Listener {
		void onResult(boolean isOk);
	}

	private Resources mResource = null;
	private String mPackageName = null;
	private String mResourceKey = "";
	/**
	 * The three show flags default to true when the launching intent leaves the extra out.
	 */
	private boolean mShowIntro = true;
	private boolean mShowAfterDeny = true;
	private boolean mShowOpenSettings = true;

	private List<String> mPermissions = new ArrayList<>();

	/**
	 * A missing resource gives identifier 0, and getString(0) throws Resources.NotFoundException.
	 * That exception is caught and defaultValue is returned, so callers always get a string.
	 */
	private String getStringResource(String resourceKey, String localKey, String defaultValue) {
		try {
			int id = mResource.getIdentifier(String.format(RESOURCE_STRING_PERMISSION_TEMPLATE, resourceKey, localKey), "string", mPackageName);
			return mResource.getString(id);
		} catch (Exception e) {
			MocaaLog.logDebug(TAG, "getStringResource exception : " + e.getMessage());
		}
		return defaultValue;
	}

	/**
	 * With show false the listener gets false right away and no dialog is built. The dialog cannot
	 * be cancelled, so only a button press ends it. The negative button and the title are added
	 * only when their texts are non-empty, so the intro and after-deny dialogs have just one
	 * button.
	 */
	private void showDialog(boolean show, String title, String message, String positiveText, String negativeText, Listener listener) {

		if (!show) {
			listener.onResult(false);
			return;
		}

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
			.setCancelable(false)
			.setMessage(message)
			.setPositiveButton(positiveText, (dialog, id) -> {
				listener.onResult(true);
			});

		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}

		if (!TextUtils.isEmpty(negativeText)) {
			builder.setNegativeButton(negativeText, (dialog, id) -> {
				listener.onResult(false);
			});
		}

		builder.create().show();
	}

	private void showIntroDialog() {

		String title = getStringResource(mResourceKey, "intro_title", "");
		String message = getStringResource(mResourceKey, "intro_message", "Undefined resource key : " + mResourceKey);
		String confirm = getStringResource(mResourceKey, "ok", "Confirm");

		showDialog(mShowIntro, title, message, confirm, "", new Listener() {
			@Override
			public void onResult(boolean isOk) {
				// isOk is ignored, so the system prompt is requested both after the confirm button
				// and when the intro dialog is switched off.
				ActivityCompat.requestPermissions(PermissionsActivity.this, mPermissions.toArray(new String[mPermissions.size()]), REQUEST_CODE);
			}
		});
	}

	private void showAfterDenyDialog() {

		String title = getStringResource(mResourceKey, "after_deny_title", "");
		String message = getStringResource(mResourceKey, "after_deny_message", "Undefined resource key : " + mResourceKey);
		String confirm = getStringResource(mResourceKey, "ok", "Confirm");

		showDialog(mShowAfterDeny, title, message, confirm, "", new Listener() {
			@Override
			public void onResult(boolean isOk) {
				// Reached only after a denial, so the result is always RESULT_CANCELED, whether or
				// not the dialog was shown.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void showOpenSettingsDialog() {

		String title = getStringResource(mResourceKey, "title", "");
		String message = getStringResource(mResourceKey, "message", "Undefined resource key : " + mResourceKey);
		String positive = getStringResource(mResourceKey, "open_settings", "Go to Settings");
		String negative = getStringResource(mResourceKey, "cancel", "Close");

		showDialog(mShowOpenSettings, title, message, positive, negative, new Listener() {
			@Override
			public void onResult(boolean isOk) {
				// Only the positive button opens this app's details page in system settings.
				// Either way the activity then ends with RESULT_CANCELED, and with
				// mShowOpenSettings off it ends at once.
				if (isOk) {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
						.setData(Uri.parse("package:" + mPackageName));
					startActivity(intent);
				}
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");

		mResource = getResources();
		mPackageName = getPackageName();

		try {
			Intent intent = getIntent();
			String requestKey = intent.getStringExtra(REQUEST_PERMISSION_KEY);
			mShowIntro = intent.getBooleanExtra(REQUEST_PERMISSION_SHOW_INTRO, true);
			mShowAfterDeny = intent.getBooleanExtra(REQUEST_PERMISSION_SHOW_AFTER_DENY, true);
			mShowOpenSettings = intent.getBooleanExtra(REQUEST_PERMISSION_SHOW_OPEN_SETTINGS, true);

			// A missing request key makes requestKey null, and the resulting exception is caught
			// below and finishes with RESULT_CANCELED. A key that is only the prefix leaves an
			// empty name and is rejected just after.
			String permissionName = requestKey.replace(MOCAA_PERMISSION_PREFIX, "");
			mResourceKey = permissionName.toLowerCase();
			if (TextUtils.isEmpty(mResourceKey)) {
				throw new Exception("Invalid Resource Key : " + mResourceKey);
			}
			mPermissions.add(ANDROID_PERMISSION_PREFIX + permissionName);

			MocaaConfig config = MocaaSDK.getSdk().getConfig();
			// bPreDenied is read before the flag is updated, so it reflects earlier runs. The
			// stored flag never goes back to false: true || anything stays true.
			boolean bPreDenied = config.isPermissionDenied(requestKey);
			boolean bShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, mPermissions.get(0));
			config.setPermissionDenied(requestKey, bPreDenied || bShowRationale);

			// Granted since (e.g. in the settings after a denial): answered at once.
			if (ActivityCompat.checkSelfPermission(this, mPermissions.get(0)) == PackageManager.PERMISSION_GRANTED) {
				setResult(RESULT_OK);
				finish();
				return;
			}

			// 이전에 거부한 적이 있고, 더 이상 묻지 않겠다고 체크해 권한 팝업을 띄울 수 없다
			if (bPreDenied && !bShowRationale) {
				showOpenSettingsDialog();
			} else {
				showIntroDialog();
			}
		} catch (Exception e) {
			MocaaLog.logError(TAG, e);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[],
		int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only REQUEST_CODE is handled; results for other codes are passed to super and otherwise
		// ignored.
		switch (requestCode) {
			case REQUEST_CODE: {

				boolean hasResult = grantResults.length > 0;
				// One denial, or no answer at all (an interrupted request), is enough to show the
				// after-deny dialog instead of returning RESULT_OK.
				for (int result : grantResults) {
					if (result == PackageManager.PERMISSION_DENIED) {
						hasResult = false;
						break;
					}
				}

				if (hasResult) {
					setResult(RESULT_OK);
					finish();
				} else {
					showAfterDenyDialog();
				}
			}
		}
	}
}
