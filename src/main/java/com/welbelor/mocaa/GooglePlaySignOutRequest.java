/*
 * Tells the server that a Google Play Games player signed out. The constructor keeps the app id,
 * partner user id and player id, and buildRequestBody turns them into JSON. executeApiCall posts
 * that body with the current access token through HttpRequestExecutor. The callback handles HTTP
 * 401 by expiring the token and setting STATUS_NEED_ACCESSTOKEN. Otherwise it stores code, body
 * and exception and sets STATUS_CALLBACK, and onRequestComplete hands a MocaaApiResult built from
 * them to the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class GooglePlaySignOutRequest extends ApiRequestBase {
	private MocaaListener.ApiListener listener;
	private Activity activity;
	private int httpResultCode;
	private String responseBody;
	private Exception requestException;

	private final String appId;
	private final String partnerUserId;
	private final String playerId;

	public GooglePlaySignOutRequest(Activity activity, String appId,
			String partnerUserId, String playerId, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.appId = appId;
		this.partnerUserId = partnerUserId;
		this.playerId = playerId;
		this.listener = listener;
	}

	/**
	 * Each id is sent as an empty string when null, and params is an empty string rather than an
	 * object.
	 */
	private String buildRequestBody() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("app_id", StringUtil.nullToEmpty(this.appId));
		object.put("partner_user_id",
				StringUtil.nullToEmpty(this.partnerUserId));
		object.put("player_id", StringUtil.nullToEmpty(this.playerId));
		object.put("params", "");

		return object.toString();
	}

	@Override
	protected void onRequestComplete() {
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(
				this.httpResultCode, this.responseBody, this.requestException);

		this.listener.onResult(result);
	}

	@Override
	protected void executeApiCall() {
		try {
			String address = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT);
			String requestBody = buildRequestBody();

			HttpURLConnection connection = ConnectionFactory
					.createConnectionForMAPIApi(address, getAuthManager()
							.getAccessToken());

			HttpRequestExecutor requestHelper = new HttpRequestExecutor();
			requestHelper.request(connection, requestBody,
					new HttpRequestExecutor.RequestCallback() { // request에
																// 대한, callback을
																// 할당한다.
						public void onRequestResult(int responseCode,
								String responseBody, Exception requestException) {
							// The 401 branch leaves the stored fields untouched.
							if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
								getAuthManager().expiredAccessToken();
								setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);

							} else {
								httpResultCode = responseCode;
								GooglePlaySignOutRequest.this.responseBody = responseBody;
								GooglePlaySignOutRequest.this.requestException = requestException;

								setStatus(RequestStatus.STATUS_CALLBACK);
							}
						}
					});
		} catch (Exception e) {
			// Setup failures, such as a body that cannot be built or a connection that cannot be
			// created, go to the listener as SDK_INTERNAL_EXCEPTION.
			this.listener.onResult(MocaaApiResult.resultFromError(
					MocaaError.SDK_INTERNAL_EXCEPTION, e));
		}
	}

	@Override
	protected void onRequestError(int responseCode, String responseBody,
			Exception requestException) {
		if (listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode,
					responseBody, requestException));
		}
	}
}
