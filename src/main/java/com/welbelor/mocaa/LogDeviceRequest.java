/*
 * Reports device details to the server: app and OS versions, push registration id, locale, model,
 * advertising id, time zone and a combined hardware summary. executeApiCall posts the body from
 * buildRequestBody with the current access token. A 401 reply expires the token and sets
 * STATUS_NEED_ACCESSTOKEN; any other reply is stored and STATUS_CALLBACK set. The listener is
 * optional: onRequestComplete, onRequestError and the setup failure path all skip reporting when
 * it is null.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class LogDeviceRequest extends ApiRequestBase {
	private MocaaListener.ApiListener listener;
	private Activity activity;
	private int httpResultCode;
	private String responseBody;
	private Exception requestException;

	public LogDeviceRequest(Activity activity, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	private String buildRequestBody() throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		MocaaPushManager localPushManager = sdk.getLocalPushManager();
		String deviceToken = localPushManager.getRegistrationId();

		JSONObject object = new JSONObject();

		// The app_version read from the activity here is replaced by the configured app version
		// when HttpRequestExecutor adds its shared fields, unless body crypto is ignored.
		object.put("app_version", StringUtil.nullToEmpty(MocaaDevice.getAppVersion(activity)));
		object.put("sdk_version", StringUtil.nullToEmpty("4.8.0"));
		object.put("os_version", StringUtil.nullToEmpty(MocaaDevice.getOSVersion()));
		object.put("device_token", StringUtil.nullToEmpty(deviceToken));

		String countryCode = MocaaDevice.getCountryCode();
		object.put("country", StringUtil.nullToEmpty(countryCode));

		String languageCode = MocaaDevice.getLanguageCode();
		object.put("language", StringUtil.nullToEmpty(languageCode));

		object.put("device_model", StringUtil.nullToEmpty(MocaaDevice.getModelName()));
		object.put("adid", StringUtil.nullToEmpty(MocaaDevice.getAdvertisingId()));
		object.put("time_zone", StringUtil.nullToEmpty(MocaaDevice.getTimezone()));

		// The summary has the form "cpu:X;gpu:Y;mem:A|T". For CPU "c1", GPU "g1", 1024 available
		// and 4096 total it reads "cpu:c1;gpu:g1;mem:1024|4096". These values are not
		// null-converted, so a null shows up as "null".
		String integratedSpec = "cpu:"+MocaaDevice.getCPU()+";gpu:"+MocaaDevice.getGPU()+";mem:"+MocaaDevice.getAvailableMemory()+"|"+MocaaDevice.getTotalMemory();
		object.put("etc",integratedSpec);

		return object.toString();
	}

	@Override
	protected void onRequestComplete() {
		if(listener == null){
			return;
		}

		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(
				this.httpResultCode, this.responseBody, this.requestException);

		this.listener.onResult(result);
	}

	@Override
	protected void executeApiCall() {
		try {
			String address = ApiAddresses
					.getFullRestApiAddress(ApiAddresses.ApiEndpoint.LOG_DEVICE);
			String requestBody = buildRequestBody();

			HttpURLConnection connection = ConnectionFactory
					.createConnectionForMAPIApi(address, getAuthManager()
							.getAccessToken());

			HttpRequestExecutor requestHelper = new HttpRequestExecutor();
			requestHelper.request(connection, requestBody,
					new HttpRequestExecutor.RequestCallback() {
						public void onRequestResult(int responseCode,
								String responseBody, Exception requestException) {
							// A 401 expires the token without storing the reply.
							if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
								getAuthManager().expiredAccessToken();
								setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);

							} else {
								httpResultCode = responseCode;
								LogDeviceRequest.this.responseBody = responseBody;
								LogDeviceRequest.this.requestException = requestException;

								setStatus(RequestStatus.STATUS_CALLBACK);
							}
						}
					});
		} catch (Exception e) {
			if (this.listener != null) {
				this.listener.onResult(MocaaApiResult.resultFromError(
						MocaaError.SDK_INTERNAL_EXCEPTION, e));
			}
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
