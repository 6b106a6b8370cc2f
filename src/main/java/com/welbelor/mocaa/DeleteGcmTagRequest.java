/*
 * Deletes a GCM push tag on the server. executeApiCall builds a small JSON body and sends it with
 * the current access token through HttpRequestExecutor. The callback either expires the token on
 * HTTP 401 and sets STATUS_NEED_ACCESSTOKEN, or stores code, body and exception and sets
 * STATUS_CALLBACK. onRequestComplete wraps the stored values in a MocaaApiResult for the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteGcmTagRequest extends ApiRequestBase {
	private MocaaListener.ApiListener listener;
	private Activity activity;
	private int httpResultCode;
	private String responseBody;
	private Exception requestException;
	/**
	 * Tag to remove; a null tag is sent as an empty string.
	 */
	private final String tag;

	public DeleteGcmTagRequest(Activity activity, String tag,
			MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.tag = tag;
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
			// 1. Create a HttpURLConnection
			String address = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.DELETE_TAG);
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
							// A 401 marks the token expired and skips storing the response, so
							// this callback reports no result.
							if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
								getAuthManager().expiredAccessToken();
								setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);

							} else {
								httpResultCode = responseCode;
								DeleteGcmTagRequest.this.responseBody = responseBody;
								DeleteGcmTagRequest.this.requestException = requestException;

								setStatus(RequestStatus.STATUS_CALLBACK);
							}
						}
					});

		} catch (Exception e) {
			// The listener may be null, in which case a failure during setup is not reported.
			if (listener != null) {
				listener.onResult(MocaaApiResult.resultFromError(
						MocaaError.SDK_INTERNAL_EXCEPTION, e));
			}
		}
	}

	/**
	 * The body is {"pns_type":"gcm","tag":...}; the executor later adds the shared device and
	 * session fields.
	 */
	private String buildRequestBody() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("pns_type", "gcm");
		object.put("tag", StringUtil.nullToEmpty(tag));

		return object.toString();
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
