/*
 * Tells the server that a push notification was opened. It sends the device time zone, local time,
 * push number, empty params and a fixed "gcm" type to the OPEN endpoint with the current access
 * token. The HTTP callback saves the outcome into fields and sets STATUS_CALLBACK, and
 * onRequestComplete later turns those fields into the listener's result. A 401 instead expires the
 * token and sets STATUS_NEED_ACCESSTOKEN without touching the fields or the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class PushOpenRequest extends ApiRequestBase {
	private final int pushNo;
	private Activity activity;
	private MocaaListener.ApiListener listener;
	
	public PushOpenRequest(Activity activity, int pushNo, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.pushNo = pushNo;
	}
	
	private String buildRequestBody() throws JSONException {
		String timezone = MocaaDevice.getTimezone();
		String localTime = MocaaDevice.getLocalTime();
		String params = "";
		MocaaDevice.getClientIp(activity);
		String pnsType = "gcm";
		
		JSONObject json = new JSONObject();
		json.put("time_zone", timezone);
		json.put("local_time", localTime);
		json.put("push_no", pushNo);
		json.put("params", params);
		json.put("pns_type", pnsType);
		return json.toString();
	}
	
	/**
	 * Written by the HTTP callback and read in onRequestComplete, so they carry the outcome
	 * between the two steps.
	 */
	private int responseCode;
	private String responseBody;
	private Exception exception;
	
	@Override
	protected void onRequestComplete() {
		if(listener != null) {
			MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(responseCode, responseBody, exception);
			listener.onResult(apiResult);
		}
	}
	
	@Override
	protected void executeApiCall() {
		try {
			String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.OPEN);
			String reqBody = buildRequestBody();

			HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getAuthManager().getAccessToken());

			HttpRequestExecutor httpExecutor = new HttpRequestExecutor();
		
			httpExecutor.request(conn, reqBody, new HttpRequestExecutor.RequestCallback() {
				@Override
				public void onRequestResult(int responseCode, String responseBody, Exception exception) {
					// On 401 nothing is reported yet; the status change hands control back to the
					// base class's token handling.
					if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
						PushOpenRequest.this.getAuthManager().expiredAccessToken();
						PushOpenRequest.this.setStatus(ApiRequestBase.RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						PushOpenRequest.this.responseCode = responseCode; 
						PushOpenRequest.this.responseBody = responseBody;
						PushOpenRequest.this.exception = exception;
						PushOpenRequest.this.setStatus(ApiRequestBase.RequestStatus.STATUS_CALLBACK);
					}
				}
			});	
		} catch(Exception e) {
			if(listener != null) {
				listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
			}
		}
	}

	@Override
	protected void onRequestError(int responseCode, String responseBody, Exception exception) {
		if(listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseBody, exception));
		}
	}
}
