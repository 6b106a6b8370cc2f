/*
 * Fetches the player's profile for a given game account number and adjusts the reply before
 * passing it on. The request flow matches the sibling requests: a 401 expires the token, and any
 * other reply is stored for onRequestComplete. On a fully successful result, the response gains an
 * add_partner_user_info array. When multi-auth is enabled, that array lists each linked login
 * provider and replaces partner_type. Otherwise it is left empty.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MeRequest extends ApiRequestBase {


	private Activity activity = null;
	private MocaaListener.ApiListener listener = null;

	private int responseCode = 0;
	private String responseBody = null;
	private Exception responseException = null;

	/**
	 * The -1 default is always replaced by the constructor argument.
	 */
	private int gameAccountNo = -1;

	public MeRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.gameAccountNo = gameAccountNo;
	}



	private String buildRequestBody() throws JSONException {


		JSONObject requestData = new JSONObject();
		requestData.put("game_account_no", gameAccountNo);
		requestData.put("params", "");

		return requestData.toString();
	}

	@Override
	protected void onRequestComplete() {
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(
				responseCode, responseBody, responseException);
		// The response is rewritten only when both the result code and the server return code
		// equal 1; any other result goes to the listener unchanged.
		if (result.getResultCode() == 1
				&& result.getServerReturnCode() == 1) {
			JSONObject responseObject = result.getResponse();

			MocaaSDKImp sdk = MocaaSDK.getSdk();
			MocaaConfig config = sdk.getConfig();

			try {
				// With multi-auth, replace the single partner type by the list of linked providers
				if(config.getAllowMultiAuth()){
					// partner_type is dropped only under multi-auth, where the provider list below
					// takes its place.
					responseObject.remove("partner_type");

					JSONArray jarr = new JSONArray();
					Vector<AuthProvider> providers =  null;

					// When privacy data is excluded, email and display_name are sent as empty
					// strings rather than left out.
					boolean includePrivacy = config.getIncludeUserPrivacy();

					providers = config.getMultiLogin(activity);
					if(!providers.isEmpty()){
						for (AuthProvider provider : providers) {
							String email = "";
							String displayName = "";

							if(includePrivacy) email = provider.getEmail();
							if(includePrivacy) displayName = provider.getDisplayName();
							JSONObject obj = new JSONObject();


							// putOpt leaves out a key whose value is null, so a provider without a
							// user id gets an entry with no user_id.
							obj.putOpt("type", changeMAPIAuth(provider.getAuthType()));
							obj.putOpt("user_id", provider.getUserId());
							obj.putOpt("email", email);
							obj.putOpt("display_name", displayName);

							jarr.put(obj);
						}
					}

					responseObject.put("add_partner_user_info", jarr);
				}else{
					// Without multi-auth the key is still present, but as an empty array.
					responseObject.put("add_partner_user_info", new JSONArray());

				}

			} catch (JSONException e) {
			}

			result.setResponse(responseObject);

			listener.onResult(result);

		}
		else {
			listener.onResult(result);
		}
	}

	@Override
	protected void executeApiCall() {
		try {
			String apiAddr = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.ME);
			String body = buildRequestBody();
			HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiAddr, getAuthManager().getAccessToken());
			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.request(connection, body, new HttpRequestExecutor.RequestCallback() {
				@Override
				public void onRequestResult(int code, String response, Exception error) {
					// 401 means the access token has expired
					if (HttpURLConnection.HTTP_UNAUTHORIZED == code) {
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
			// Build or connection failures are reported with code 100103 and the exception,
			// skipping the status flow.
			listener.onResult(MocaaApiResult.resultFromError(100103, e));
		}
	}

	@Override
	protected void onRequestError(int code, String response, Exception e) {
		if (listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(code, response, e));
		}
	}

}
