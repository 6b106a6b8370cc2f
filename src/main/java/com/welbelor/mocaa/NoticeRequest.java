/*
 * Fetches notices through the API state machine with a body that carries only an empty "params"
 * value. A 401 reply expires the access token and sends the request back to the token step; any
 * other reply is stored and reaches the listener as a MocaaApiResult when STATUS_CALLBACK runs
 * onRequestComplete().
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class NoticeRequest extends ApiRequestBase {
	private Activity activity;
	private MocaaListener.ApiListener listener;
	private int resultCode;
	private String responseBody;
	private Exception exception;

	public NoticeRequest(Activity activity, MocaaListener.ApiListener listener) {
		super();
		this.activity = activity;
		this.listener = listener;
	}

	private String buildRequestBody() throws JSONException {
		JSONObject params = new JSONObject();
		params.put("params", "");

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
			String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.NOTICE);
			final String body = buildRequestBody();		//throws

			HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(url, getAuthManager().getAccessToken());

			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.request(connection, body, new HttpRequestExecutor.RequestCallback() {
				@Override
				public void onRequestResult(int result, String responseBody, Exception exception) {
					if (HttpURLConnection.HTTP_UNAUTHORIZED == result) {
						getAuthManager().expiredAccessToken();
						// Going back to STATUS_NEED_ACCESSTOKEN is a state change from
						// STATUS_APICALL, so the token check and then this call run again.
						setStatus(NoticeRequest.RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						resultCode = result;
						NoticeRequest.this.responseBody = responseBody;
						NoticeRequest.this.exception = exception;
						setStatus(NoticeRequest.RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			// Setup exceptions are logged under the API module and reported directly to the
			// listener; onRequestComplete() is not called for them.
			MocaaLog.logException(MocaaLog.MocaaModule.MocaaAPI.toString(), e);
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
