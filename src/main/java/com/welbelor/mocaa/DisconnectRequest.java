/*
 * Disconnects the current game account from its partner login. The server call carries the account
 * number plus the partner code and user id of the current auth provider. When the server reports
 * success, onRequestComplete also disconnects the local auth provider. In that provider's callback
 * it resets the SDK login state and multi-login data before passing the server result to the
 * listener. Any other result goes to the listener directly, and a 401 reply expires the access
 * token and sets STATUS_NEED_ACCESSTOKEN instead.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class DisconnectRequest extends ApiRequestBase {
	private MocaaListener.ApiListener listener;
	private Activity activity;
	private int httpResultCode;
	private String responseBody;
	private Exception requestException;

	private int gameAccountNo;

	public DisconnectRequest(Activity activity, int gameAccountNo,
			MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.gameAccountNo = gameAccountNo;
	}

	/**
	 * partner_code and partner_user_id go in without null conversion, and org.json's put removes
	 * the key for a null value, so a missing id is left out of the body. params is an empty
	 * string, not an object. A null current auth throws here, and executeApiCall reports that as
	 * an error.
	 */
	private String buildDisconnectBody() throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		AuthProvider auth = sdk.getCurrentAuth();

		String partnerCode = auth.getPartnerCode();
		String partnerUserId = auth.getUserId();

		JSONObject object = new JSONObject();
		{
			object.put("game_account_no", gameAccountNo);
			object.put("partner_code", partnerCode);
			object.put("partner_user_id", partnerUserId);
			object.put("params", "");
		}

		return object.toString();
	}

	@Override
	protected void onRequestComplete() {
		MocaaSDKImp sdk = MocaaSDK.getSdk();

		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(
				this.httpResultCode, this.responseBody, this.requestException);

		// Both the result code and the server return code must equal 1 for the local disconnect to
		// run; any other pair skips it.
		if (result.getResultCode() == 1
				&& result.getServerReturnCode() == 1) {
			AuthProvider auth = sdk.getCurrentAuth();
			// Without a current auth provider there is nothing to disconnect locally, so the
			// server result is reported as is.
			if (auth == null) {
				if (this.listener != null) {
					this.listener.onResult(result);
				}
				return;
			}
			
			MocaaListener.DisconnectResultListener disconnectListener = new MocaaListener.DisconnectResultListener() {
				@Override
				public void onResult(MocaaAuthResult authResult) {
					MocaaLog.logDebug(MocaaLog.MocaaModule.MocaaAuth.toString(),
							"disconnect resultcode :" + authResult.getAuthResultCode());
					
					// Login state is reset after the provider replies, whatever its auth result
					// code; that code is only logged.
					sdk.resetLogin();

					// With multi-auth allowed, the stored multi-login data, the last game account
					// number (set to 0) and the overlay auth are also cleared.
					if (sdk.getConfig().getAllowMultiAuth() == true) {
						sdk.getConfig().clearMultiLogin();
						sdk.getConfig().setLastLoginGameAccountNo(0);
						sdk.setOverlayAuth(null);
					}

					DisconnectRequest.this.listener.onResult(result);
				}
			};

			auth.disconnect(activity, disconnectListener);
		} else {
			this.listener.onResult(result);
		}
	}
	
	// Always goes through the access-token step first.
	@Override
	protected void requestAccessToken() {
		try {
			setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
		} catch (Exception e) {
			this.listener.onResult(MocaaApiResult.resultFromError(
					100103, e));
		}
	}

	@Override
	protected void executeApiCall() {
		try {
			String address = ApiAddresses
					.getFullRestApiAddress(ApiAddresses.ApiEndpoint.DISCONNECT);
			String requestBody = buildDisconnectBody();

			HttpURLConnection connection = ConnectionFactory
					.createConnectionForMAPIApi(address, getAuthManager()
							.getAccessToken());

			HttpRequestExecutor requestHelper = new HttpRequestExecutor();
			requestHelper.request(connection, requestBody,
					new HttpRequestExecutor.RequestCallback() {
						public void onRequestResult(int responseCode,
								String responseBody, Exception requestException) {

							// On 401 the response is not stored; the token is expired and the
							// status set so that a new token is needed.
							if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
								getAuthManager().expiredAccessToken();
								setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
							} else {
								httpResultCode = responseCode;
								DisconnectRequest.this.responseBody = responseBody;
								DisconnectRequest.this.requestException = requestException;

								setStatus(RequestStatus.STATUS_CALLBACK);
							}
						}
					});

		} catch (Exception e) {
			this.listener.onResult(MocaaApiResult.resultFromError(
					100103, e));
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
