package com.welbelor.mocaa.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.welbelor.mocaa.MocaaLog;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.CodedException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import org.json.JSONObject;

public class BlockPopup {

	private final static String TAG = "a";

	// Shows the block message popup when the response's "block_info" asks for it
	public static void check(Activity activity, String blockPopupUrl, MocaaApiResult apiResult, MocaaListener.ApiListener listener) {

		try {
			JSONObject block_info = Objects.requireNonNull(apiResult.getResponse().optJSONObject("block_info"));
			// optBoolean returns false for missing keys, so an absent "auth" means no auth block
			// and an absent "block_popup" means skip.
			boolean auth = block_info.optBoolean("auth");
			boolean block_popup = block_info.optBoolean("block_popup");

			CodedException.throwIfNot(!TextUtils.isEmpty(blockPopupUrl), 1, "skip - not subject to block-message");
			CodedException.throwIfNot(block_popup, 1, "skip - not subject to block-message");

			// For example, URL ".../block" and server return code 42 become
			// ".../block?return_code=42".
			blockPopupUrl = String.format("%s?return_code=%d", blockPopupUrl, apiResult.getServerReturnCode());
			show(activity, blockPopupUrl, null, new MocaaListener.ApiListener() {
				@Override
				public void onResult(@NonNull MocaaApiResult res) {
					if (res.isSuccess()) {
						res.getServerReturnCode();
					}

					// The dialog's own result does not change the outcome; only the auth flag read
					// before showing decides what the listener gets.
					if (auth) {
						listener.onResult(MocaaApiResult.resultFromError(100213, "auth block user"));
					} else {
						listener.onResult(apiResult);
					}
				}
			});

		} catch (CodedException e) {
			if (e.getCode() != 1) {
				MocaaLog.logException(TAG, e);
			}
			// Code 1 is the skip path and hands back apiResult untouched; any other code becomes
			// an error result carrying that code and message.
			listener.onResult(e.getCode() != 1 ? MocaaApiResult.resultFromError(e.getCode(), e.getMessage()) :	apiResult);
		} catch (Exception e) {
			MocaaLog.logException(TAG, e);
			listener.onResult(MocaaApiResult.resultFromError(100206, e));
		}
	}

	public static void show(Activity activity, String url, HashMap<String, String> pParams, MocaaListener.ApiListener listener) {

		WebViewDialog dialog = new WebViewDialog(activity);
		dialog.addListener("wmp://link?", new UrlRoutingWebViewClient.RouteListener() {
			@Override
			public void onResult(HashMap<String, String> result) {
				String resId = result.get("resource_id");
				// A link route without a resource_id does nothing; with one, another web view
				// opens over the activity, given these id selectors as its hide and overlay sets.
				if (!TextUtils.isEmpty(resId)) {
					HashSet<String> hideIds = new HashSet<String>() {{
						add("#modal");
						add("#header");
						add("#Rate");
						add("#hiddendim");
					}};

					HashSet<String> overlayIds = new HashSet<String>() {{
						add("#overlay");
					}};

					MocaaSDK.getSdk().showWebView(activity, resId, null, hideIds, overlayIds, new MocaaListener.PopupListener() {
						@Override
						public void onClosed() {

						}
					});
				}
			}
		});
		dialog.addListener("wmp://close", new UrlRoutingWebViewClient.RouteListener() {
			@Override
			public void onResult(HashMap<String, String> map) {
				listener.onResult(MocaaApiResult.resultFromErrorCode(1));
				dialog.dismiss();
			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the key-up of the back key is handled, so one press produces one callback
				// and one dismiss, not two.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					listener.onResult(MocaaApiResult.resultFromErrorCode(1));
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		dialog.setReceivedError("wmp://close", new HashMap<String, String>() {});
		// Touches outside the dialog cannot dismiss it; the close route and the key listener above
		// are the ways out.
		dialog.setCancelable(false);
		dialog.show(url, pParams);
	}
}
