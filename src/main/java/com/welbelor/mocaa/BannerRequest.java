/*
 * Requests banners for the current player by posting the device country and language and the SDK
 * game account number as JSON to the banner endpoint, using the current access token.
 * executeApiCall builds the body and starts the HTTP call. Its callback either marks the token
 * expired on a 401 or stores the code, body and error in fields and sets the callback status.
 * onRequestComplete later turns those stored fields into the result handed to the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class BannerRequest extends ApiRequestBase {


	private Activity activity = null;
	private MocaaListener.ApiListener listener = null;

	/**
	 * Filled only by the non-401 branch of the HTTP callback; onRequestComplete reads these three
	 * fields.
	 */
	private int responseCode = 0;
	private String responseBody = null;
	private Exception responseException = null;

	public BannerRequest(Activity activity, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
	}



	private String buildRequestBody() throws JSONException {

		MocaaSDKImp sdk = MocaaSDK.getSdk();
		JSONObject requestData = new JSONObject();
		requestData.put("country", StringUtil.nullToEmpty(MocaaDevice.getCountryCode()));
		requestData.put("language", StringUtil.nullToEmpty(MocaaDevice.getLanguageCode()));
		// The server gets an empty string for params rather than an object or an absent key.
		requestData.put("params", "");
		requestData.put("game_account_no", sdk.getGameAccountNo());

		return requestData.toString();
	}

	@Override
	protected void onRequestComplete() {
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(
				responseCode, responseBody, responseException);
		listener.onResult(result);
	}

	@Override
	protected void executeApiCall() {
		try {
			String apiAddr = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.BANNER);
			String body = buildRequestBody();
			HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiAddr, getAuthManager().getAccessToken());
			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.request(connection, body, new HttpRequestExecutor.RequestCallback() {
				@Override
				public void onRequestResult(int code, String response, Exception error) {
					// 401 means the access token has expired
					if (HttpURLConnection.HTTP_UNAUTHORIZED == code) {
						// The token is marked expired before the status changes, so whatever
						// reacts to STATUS_NEED_ACCESSTOKEN sees it already invalidated; the
						// response fields stay untouched.
						getAuthManager().expiredAccessToken();
						setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						responseCode = code;
						responseBody = response;
						responseException = error;
						setStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		}
		catch(Exception e) {
			// Failures while building the body or opening the connection reach the listener
			// directly as an SDK internal exception, with no status change.
			listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
		}
	}

	@Override
	protected void onRequestError(int code, String response, Exception e) {
		// Unlike the other two listener calls, this one skips the call when no listener was given.
		if (listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(code, response, e));
		}
	}

}
