/*
 * Sends this device's push registration id, together with a caller-chosen game account number and
 * PIN id, to the device update endpoint as an ApiRequestBase task. executeApiCall posts the
 * request with the held access token. On 401 it blanks that token and marks the task
 * STATUS_NEED_ACCESSTOKEN. Otherwise it stores status, body and exception and marks
 * STATUS_CALLBACK, and onRequestComplete builds the listener's MocaaApiResult from those fields.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MOCAA Backend 장치 업데이트 API Task
 *
 */
class UpdateDeviceApiTask extends ApiRequestBase {
	
	/**
	 * MOCAA Backend 장치 업데이트 API Listener
	 */
	private MocaaListener.ApiListener listener;
	/**
	 * MOCAA Backend 장치 업데이트 API 응답 Status code
	 */
	private int statusCode;
	/**
	 * MOCAA Backend 장치 업데이트 API 응답 Body
	 */
	private String body;
	/**
	 * MOCAA Backend 장치 업데이트 API Exception 발생시 exception 정보
	 */
	private Exception error;
	/**
	 * 장치 업데이트 요청을 시작한 Activity
	 */
	private Activity activity;
	/**
	 * 장치 업데이트 요청에 보낼 PIN ID
	 */
	private String pinId;
	/**
	 * 장치 업데이트 요청에 보낼 게임 계정 번호
	 */
	private int gameAccountNo;
	
	/**
	 * MOCAA Backend 장치 업데이트 API task 를 생성한다.
	 * @param activity 요청을 시작한 Activity
	 * @param listener 장치 업데이트 API결과를 전달받기 위한 Listener
	 */
	public UpdateDeviceApiTask(Activity activity, int gameAccountNo, String pinId, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.gameAccountNo = gameAccountNo;
		this.pinId = pinId;
	}
	
	/**
	 * 장치 토큰과 계정 정보로 요청 본문 JSON 을 생성한다.
	 */
	private String buildRequestBody() throws JSONException {

		// A null registration id is sent as an empty device_token; JSONObject.put with null would
		// drop the key instead.
		String registrationId = MocaaSDK.getSdk().getLocalPushManager().getRegistrationId();

		JSONObject params = new JSONObject();
		params.put("game_account_no", gameAccountNo);
		params.put("pin_id", pinId);

		// game_account_no and pin_id travel inside a nested params object, and pns_type is always
		// gcm.
		JSONObject paramsObject = new JSONObject();
		paramsObject.put("device_token", StringUtil.nullToEmpty(registrationId));
		paramsObject.put("params", params);
		paramsObject.put("pns_type", "gcm");

		return paramsObject.toString();
	}
	
	@Override
	protected void onRequestComplete() {
		if(listener != null)
		{
			MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, body, error);
			listener.onResult(result);
		}
	}

	@Override
	protected void executeApiCall() {
		
		try{
			String apiAddress = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.UPDATE_DEVICE);					

			String param = buildRequestBody();				
			HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiAddress, getAuthManager().getAccessToken());
		
			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.request(connection, param, new HttpRequestExecutor.RequestCallback() {				
				@Override
				public void onRequestResult(int httpStatus,
				                            String resultMessage, Exception exception) {

					// On 401 no result reaches the listener here; the blanked token makes
					// AccessTokenManager report Empty.
					if(HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
						getAuthManager().expiredAccessToken();						
						setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {						

						// Assigned before setStatus(STATUS_CALLBACK), because onRequestComplete
						// reads them.
						statusCode = httpStatus;
						body = resultMessage;
						error = exception;

						setStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		}catch(Exception e){
			// Setup failures skip the status fields and report SDK_INTERNAL_EXCEPTION directly,
			// unless no listener was given.
			if(listener != null){
				listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
			}							
		}
	}

	@Override
	protected void onRequestError(int statusCode, String body, Exception exception) {
		if(listener != null)
			listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, body, exception));
	}

}
