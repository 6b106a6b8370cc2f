/*
 * Runs the MFA check request as an ApiRequestBase task. executeApiCall posts the current game
 * account number with the held access token. The response callback either marks the task as
 * needing a new access token on 401, or saves status, body and exception into fields that
 * onRequestComplete later turns into a MocaaApiResult for the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MFA 체크요청 API Task
 *
 */
class CheckMfaApiTask extends ApiRequestBase {
	
	/**
	 * MFA 체크요청 API Listener
	 */
	private MocaaListener.ApiListener listener;
	/**
	 * MFA 체크요청 response Status code
	 */
	private int statusCode;
	/**
	 * MFA 체크요청 response Body
	 */
	private String body;
	/**
	 * MFA 체크요청 Exception 발생시 exception 정보
	 */
	private Exception error;
	/**
	 * MFA 체크요청을 시작한 Activity
	 */
	private Activity activity;

	/**
	 * MFA 체크요청 API Task 를 생성한다.
	 * @param activity 요청을 시작한 Activity
	 * @param listener MFA 체크요청 결과를 전달받기 위한 Listener
	 */
	public CheckMfaApiTask(Activity activity, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
	}
	
	/**
	 * 현재 게임 계정 번호로 요청 본문 JSON 을 생성한다.
	 */
	private String buildRequestBody() throws JSONException {
		
		MocaaSDKImp sdk = MocaaSDK.getSdk();

		JSONObject paramsObject = new JSONObject();
		paramsObject.put("game_account_no", sdk.getGameAccountNo());
		// params is sent as an empty string, not as an object.
		paramsObject.put("params", "");
		
		return paramsObject.toString();
	}
	
	@Override
	protected void onRequestComplete() {
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, body, error);
		listener.onResult(result);
	}

	@Override
	protected void executeApiCall() {
		
		try{
			String apiAddress = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.CHECK_MFA);					

			String requestBody = buildRequestBody();				
			HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiAddress, getAuthManager().getAccessToken());
		
			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.request(connection, requestBody, new HttpRequestExecutor.RequestCallback() {				
				@Override
				public void onRequestResult(int httpStatus,
				                            String resultMessage, Exception exception) {

					// On 401 the stored access token is blanked before the status change, so
					// AccessTokenManager reports it Empty rather than reusing the rejected token.
					// No result reaches the listener on this path.
					if(HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
						getAuthManager().expiredAccessToken();						
						setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {

						// These fields must be set before setStatus(STATUS_CALLBACK), because
						// onRequestComplete builds the result from them.
						statusCode = httpStatus;
						body = resultMessage;
						error = exception;

						setStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		}catch(Exception e){
			// Failures building the body or opening the connection go straight to the listener
			// with code 100103, bypassing the status fields.
			listener.onResult(MocaaApiResult.resultFromError(100103, e));
		}
	}

	@Override
	protected void onRequestError(int statusCode, String body, Exception exception) {
		if(listener != null)
			listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, body, exception));
	}

}
