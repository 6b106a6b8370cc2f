/*
 * Uploads a named data string to the service's storage container through the API state machine.
 * executeApiCall() builds a JSON body, posts it with the current access token, and either sends
 * the request back to the token step on HTTP 401 or stores the HTTP outcome and moves to
 * STATUS_CALLBACK, where onRequestComplete() turns it into a MocaaApiResult for the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class BinaryUploadRequest extends ApiRequestBase {
	private Activity activity;
	private MocaaListener.ApiListener listener;
	private String fileName;
	private String data;
	private int resultCode;
	private String responseBody;
	private Exception exception;

	public BinaryUploadRequest(Activity activity, String fileName, String data, MocaaListener.ApiListener listener) {
		super();
		this.activity = activity;
		this.listener = listener;
		this.data = data;
		this.fileName = fileName;
	}

	/**
	 * The service code is used as the container name, and the client IP comes from MocaaDevice.
	 */
	private String buildRequestBody() throws JSONException {
		String container = MocaaSDK.getSdk().getConfig().getServiceCode();
		String ip = MocaaDevice.getClientIp(this.activity);

		JSONObject params = new JSONObject();
		params.put("container", StringUtil.nullToEmpty(container));
		params.put("file_name", StringUtil.nullToEmpty(this.fileName));
		params.put("data", StringUtil.nullToEmpty(this.data));
		params.put("client_ip", StringUtil.nullToEmpty(ip));

		return params.toString();
	}

	@Override
	protected void onRequestComplete() {
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(resultCode, responseBody, exception);
		listener.onResult(result);
	}

	@Override
	protected void executeApiCall() {
		try {
			String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.UPLOAD_BINARY);
			final String body = buildRequestBody();		//throws

			HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(url, getAuthManager().getAccessToken());

			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.request(connection, body, new HttpRequestExecutor.RequestCallback() {
				@Override
				public void onRequestResult(int result, String responseBody, Exception exception) {
					// On 401 the token is marked expired and the state machine fetches a new one
					// before calling executeApiCall() again.
					if (HttpURLConnection.HTTP_UNAUTHORIZED == result) {
						getAuthManager().expiredAccessToken();
						setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						// The stored values are read later by onRequestComplete() once
						// STATUS_CALLBACK is dispatched.
						resultCode = result;
						BinaryUploadRequest.this.responseBody = responseBody;
						BinaryUploadRequest.this.exception = exception;
						setStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			// Errors while building the URL, body or connection are reported straight to the
			// listener, skipping STATUS_CALLBACK, so the session time is not recorded.
			listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
		}
	}

	@Override
	protected void onRequestError(int result_code, String responseBody, Exception ex) {
		if(listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(result_code, responseBody, ex));
		}
	}
}
