package com.welbelor.mocaa.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.welbelor.mocaa.MocaaConfig;
import com.welbelor.mocaa.MocaaDevice;
import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.MocaaSDKImp;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.CodedException;

import java.util.HashMap;

public class InvitePopup {

	private final static String TAG = "b";

	public static void check(Activity activity, boolean isInviteAccount, String previewInviteUrl, MocaaApiResult apiResult, String accessToken, String partnerCode, String partnerUserId, MocaaListener.ApiListener listener) {
		try {
			// An invite account or an empty URL skips the invite. The skip path hands back the
			// original apiResult.
			CodedException.throwIfNot(!isInviteAccount && !TextUtils.isEmpty(previewInviteUrl), 1, "skip - not subject to invite");

			MocaaSDKImp sdk = MocaaSDK.getSdk();
			MocaaConfig config = sdk.getConfig();

			// These entries go with the URL to WebViewDialog.show; the region value comes from the
			// config's MAPI location.
			HashMap<String, String> invite_param = new HashMap<>();
			invite_param.put("service_code", config.getServiceCode());
			invite_param.put("auth", accessToken);
			invite_param.put("partner_code", partnerCode);
			invite_param.put("partner_user_id", partnerUserId);
			invite_param.put("uuid", MocaaDevice.getUUID(activity));
			invite_param.put("session_id", MocaaDevice.getSessionId());
			invite_param.put("region", config.getMapiLocation());
			// The country code is lowercased before sending; the language codes are sent as
			// returned.
			invite_param.put("country", MocaaDevice.getCountryCode().toLowerCase());
			invite_param.put("lang", MocaaDevice.getLanguageCode());
			invite_param.put("default_lang", sdk.getDefaultLanguageCode());
			invite_param.put("store_type", config.getStoreTypeName());
			invite_param.put("os_type", MocaaDevice.getOSType());
			invite_param.put("app_version", MocaaDevice.getAppVersion(activity));
			invite_param.put("sdk_version", "4.8.0");

			// The listener only forwards, so on this path the caller sees the invite page's
			// result, never the original apiResult.
			show(activity, previewInviteUrl, invite_param, new MocaaListener.ApiListener() {
				@Override
				public void onResult(@NonNull MocaaApiResult res) {
					listener.onResult(res);
				}
			});

		} catch (CodedException e) {
			if (e.getCode() != 1) {
				MocaaLog.logException(TAG, e);
			}
			listener.onResult(e.getCode() != 1 ? MocaaApiResult.resultFromError(e.getCode(), e.getMessage()) : apiResult);
		} catch (Exception e) {
			MocaaLog.logException(TAG, e);
			listener.onResult(MocaaApiResult.resultFromError(100206, e));
		}
	}

	public static void show(Activity activity, String url, HashMap<String, String> pParams, MocaaListener.ApiListener listener) {

		WebViewDialog dialog = new WebViewDialog(activity);
		dialog.addListener("wmp://success", new UrlRoutingWebViewClient.RouteListener() {
			@Override
			public void onResult(HashMap<String, String> result) {
				listener.onResult(MocaaApiResult.resultFromErrorCode(1));
				dialog.dismiss();
			}
		});
		dialog.addListener("wmp://close", new UrlRoutingWebViewClient.RouteListener() {
			@Override
			public void onResult(HashMap<String, String> result) {
				// The close route adds an "invite error" message, while the back key below sends
				// the same code 100214 with no message.
				listener.onResult(MocaaApiResult.resultFromError(100214, "invite error"));
				dialog.dismiss();
			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acting on key-up only keeps one back press to a single callback and dismiss.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					listener.onResult(MocaaApiResult.resultFromErrorCode(100214));
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		dialog.setReceivedError("wmp://close", new HashMap<String, String>() {});
		dialog.setCancelable(false);
		dialog.show(url, pParams);
	}
}
