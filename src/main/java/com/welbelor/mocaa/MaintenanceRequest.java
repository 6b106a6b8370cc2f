/*
 * Asks the server for maintenance information by posting a JSON body with an empty params field
 * and the current access token. The HTTP callback sorts a 401 from everything else. A 401 expires
 * the token and flags that a new one is needed. Any other reply is saved in fields and later
 * turned by onRequestComplete into the listener's result. Local failures go to the listener at
 * once as an SDK internal exception.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class MaintenanceRequest extends ApiRequestBase {


	/**
	 * Stored but not read anywhere in this class.
	 */
	private Activity activity = null;
	private MocaaListener.ApiListener listener = null;

	/**
	 * Written only in the non-401 branch of the callback, before the status is set to callback.
	 */
	private int responseCode = 0;
	private String responseBody = null;
	private Exception responseException = null;

	public MaintenanceRequest(Activity activity, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
	}



	private String buildRequestBody() throws JSONException {
		JSONObject requestData = new JSONObject();
		// Unlike most sibling requests, the body carries no account number or locale.
		requestData.put("params", "");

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
			String apiAddr = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.MAINTENANCE);
			String body = buildRequestBody();
			HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiAddr, getAuthManager().getAccessToken());
			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.request(connection, body, new HttpRequestExecutor.RequestCallback() {
				@Override
				public void onRequestResult(int code, String response, Exception error) {
					// 401 means the access token has expired
					if (HttpURLConnection.HTTP_UNAUTHORIZED == code) {
						// The expiry is recorded first so the token is already invalid when the
						// need-token status is acted on.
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
			// Exceptions from building the URL, body or connection end up here rather than in
			// onRequestError.
			listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
		}
	}

	@Override
	protected void onRequestError(int code, String response, Exception e) {
		if (listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(code, response, e));
		}
	}

}
