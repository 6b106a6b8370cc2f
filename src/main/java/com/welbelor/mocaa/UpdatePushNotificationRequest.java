/*
 * Registers the device's push token with the server together with device, locale, app and account
 * details and a caller-supplied identity key. The token comes from the SDK's local push manager.
 * The request is posted with the current access token. A 401 expires the token and asks for a new
 * one. Any other reply is saved and turned into the listener's result by onRequestComplete.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class UpdatePushNotificationRequest extends ApiRequestBase {


	private Activity activity = null;
	private MocaaListener.ApiListener listener = null;

	private int responseCode = 0;
	private String responseBody = null;
	private Exception responseException = null;

	/**
	 * Final and set once in the constructor; it is the only per-request input, since everything
	 * else is read from the SDK when the body is built.
	 */
	private final String identityKey;

	public UpdatePushNotificationRequest(Activity activity, String identityKey,
			MocaaListener.ApiListener listener) {
		this.identityKey = identityKey;
		this.activity = activity;
		this.listener = listener;
	}



	private String buildRequestBody() throws JSONException {

		MocaaSDKImp sdk = MocaaSDK.getSdk();
		MocaaConfig config = sdk.getConfig();
		// Read when the body is built, so the current registration id is sent; a null id becomes
		// an empty device_token.
		String regId = sdk.getLocalPushManager().getRegistrationId();

		JSONObject requestData = new JSONObject();
		requestData.put("pns_type", "gcm");
		requestData.put("device_token", StringUtil.nullToEmpty(regId));
		requestData.put("time_zone", StringUtil.nullToEmpty(MocaaDevice.getTimezone()));
		requestData.put("language", StringUtil.nullToEmpty(MocaaDevice.getLanguageCode()));
		requestData.put("country", StringUtil.nullToEmpty(MocaaDevice.getCountryCode()));
		requestData.put("device_model", StringUtil.nullToEmpty(MocaaDevice.getModelName()));
		requestData.put("os_version", StringUtil.nullToEmpty(MocaaDevice.getOSVersion()));
		// The SDK version is a fixed literal in this class, not a value read from the config.
		requestData.put("sdk_version", StringUtil.nullToEmpty("4.8.0"));
		requestData.put("app_version", StringUtil.nullToEmpty(config.getAppVersion()));
		requestData.put("pin_id", StringUtil.nullToEmpty(
				sdk.getAccountKey()));
		// The account number is sent as a string built by concatenation, so 12 becomes "12". That
		// string is never null, so nullToEmpty has no effect here.
		requestData.put("game_account_no", StringUtil.nullToEmpty("" + sdk.getGameAccountNo()));
		// The identity key is sent as given, without the null-to-empty conversion used for the
		// other fields.
		requestData.put("identity_key", identityKey);
		return requestData.toString();
	}

	@Override
	protected void onRequestComplete() {
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(
				responseCode,
				responseBody,
				responseException);
		listener.onResult(result);
	}

	@Override
	protected void executeApiCall() {
		try {
			String apiAddr = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.UPDATE_PUSH_NOTIFICATION);
			String body = buildRequestBody();
			HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiAddr, getAuthManager().getAccessToken());
			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.request(connection, body, new HttpRequestExecutor.RequestCallback() {
				@Override
				public void onRequestResult(int code, String response, Exception error) {
					// 401 means the access token has expired
					if (HttpURLConnection.HTTP_UNAUTHORIZED == code) {
						// The token is marked expired before the need-token status is set; the
						// response fields are left unset.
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
			// Exceptions from building the address, body or connection are reported only when a
			// listener was given.
			if (listener != null) {
				listener.onResult(
						MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
			}
		}
	}

	@Override
	protected void onRequestError(int code, String response, Exception e) {
		// HTTP-level errors passed in here reach the listener through the same result conversion
		// as a normal reply.
		if (listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(code, response, e));
		}
	}

}
