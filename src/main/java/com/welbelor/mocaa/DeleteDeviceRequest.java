/*
 * Sends the delete-device call to the MAPI endpoint and reports the outcome to an ApiListener.
 * executeApiCall builds the URL, body and connection and hands them to HttpRequestExecutor. Its
 * callback stores the status, body and exception, then sets STATUS_CALLBACK; onRequestComplete
 * turns those stored fields into a MocaaApiResult. onRequestError builds the same kind of result
 * from its own arguments instead.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation details of a request to Mocaa server.
 */
class DeleteDeviceRequest extends ApiRequestBase {
	private MocaaListener.ApiListener listener;
	private Activity activity;
	/**
	 * These three fields are written only by the non-401 branch of the executor callback. Until
	 * then they hold 0 and null.
	 */
	private int httpStatusCode;
	private String responseBody;
	private Exception exception;
    
	public DeleteDeviceRequest(Activity activity, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
        }
    
	/**
	 * The delete call needs only the access token in the connection. The body carries just an
	 * empty "params".
	 */
	private String buildRequestBody() throws JSONException {
		JSONObject bodyObj = new JSONObject();
		// The resulting body is {"params":""}.
		bodyObj.put("params", "");
		return bodyObj.toString();
	}
 
	@Override
	protected void onRequestComplete() {
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(
			httpStatusCode, responseBody, exception);
		listener.onResult(result);
	}

	@Override
	protected void executeApiCall() {
		try {
			String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.DELETE_DEVICE);
			String body = buildRequestBody();
			// The token is read every time executeApiCall runs and is not kept in the request
			// object.
			String accessToken = getAuthManager().getAccessToken();
			HttpURLConnection con = ConnectionFactory.createConnectionForMAPIApi(url, accessToken);
			new HttpRequestExecutor().request(con, body, new HttpRequestExecutor.RequestCallback() {
				@Override
				public void onRequestResult(int httpStatusCode, String responseBody, Exception exception) {
					// A 401 marks the token expired and asks for a new one. The result fields stay
					// unset, so the listener is not called from this path.
					if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatusCode) {
						getAuthManager().expiredAccessToken();
						setStatus(ApiRequestBase.RequestStatus.STATUS_NEED_ACCESSTOKEN);
					}
					else {
						// The outer-class qualifier is required here because the callback's
						// parameters have the same names as these fields and would otherwise
						// shadow them.
						DeleteDeviceRequest.this.httpStatusCode = httpStatusCode;
						DeleteDeviceRequest.this.responseBody = responseBody;
						DeleteDeviceRequest.this.exception = exception;
						setStatus(ApiRequestBase.RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		} 
		catch (Exception e) {
			// Failures while building the URL, body or connection are reported as 100103.
			if (listener != null) {
				MocaaApiResult result = MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e);
				listener.onResult(result);
			}
		}
	}
    
	@Override
	protected void onRequestError(int httpStatusCode, String responseBody, Exception exception) {
		// With a null listener, the error result is built nowhere and simply dropped.
		if (listener != null) {
			MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatusCode, responseBody, exception);
			listener.onResult(result);
		}
    }
}
