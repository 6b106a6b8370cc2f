/*
 * Requests an email ticket for the currently signed-in user through the API state machine. The
 * body carries the partner user id and token from the current AuthProvider; a 401 reply expires
 * the access token and reruns the token step, and any other reply is stored and delivered to the
 * listener through onRequestComplete().
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailTicketRequest extends ApiRequestBase {
	private Activity activity;
	private MocaaListener.ApiListener listener;
	private int resultCode;
	private String responseBody;
	private Exception exception;

	public EmailTicketRequest(Activity activity, MocaaListener.ApiListener listener) {
		super();
		this.activity = activity;
		this.listener = listener;
	}

	private String buildRequestBody() throws JSONException {
		AuthProvider authProvider = MocaaSDK.getSdk().getCurrentAuth();
		// Without a service user id, only the user id is sent; otherwise both are joined with a
		// comma, for example service "S1" and user "U9" give "S1,U9".
		final String service_user_id = (authProvider.getServiceUserId() == null) ? authProvider.getUserId() :
			String.format("%s,%s", authProvider.getServiceUserId(), authProvider.getUserId());
		final String service_user_token = authProvider.getToken(activity);

		JSONObject params = new JSONObject();
		params.put("partner_user_id", service_user_id);
		params.put("partner_user_token", service_user_token);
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
			String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.WELBELOR_EMAIL_TICKET);
			final String body = buildRequestBody();		//throws

			HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(url, getAuthManager().getAccessToken());

			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.request(connection, body, new HttpRequestExecutor.RequestCallback() {
				@Override
				public void onRequestResult(int result, String responseBody, Exception exception) {
					if (HttpURLConnection.HTTP_UNAUTHORIZED == result) {
						// Marking the token expired before going back to STATUS_NEED_ACCESSTOKEN
						// makes the state machine fetch a new token and run this call again.
						getAuthManager().expiredAccessToken();
						setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						resultCode = result;
						EmailTicketRequest.this.responseBody = responseBody;
						EmailTicketRequest.this.exception = exception;
						setStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			// Exceptions from building the URL, body or connection go straight to the listener
			// with code 100103, bypassing STATUS_CALLBACK.
			listener.onResult(MocaaApiResult.resultFromError(100103, e));
		}
	}

	@Override
	protected void onRequestError(int result_code, String responseBody, Exception ex) {
		if(listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(result_code, responseBody, ex));
		}
	}
}
