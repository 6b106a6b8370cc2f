/*
 * Runs a browser-based authorization for a partner login and keeps the resulting tokens in private
 * SharedPreferences. If an access token is stored, login goes to requestMeInfo. Otherwise
 * launchBrowser opens InAppBrowserActivity on a built authorize URL, and the browser's JSON answer
 * comes back through onActivityResult. Both paths store id, access and refresh tokens with their
 * expiry through saveTokens, then report to the listener. Every failure path calls clearSession,
 * which wipes the store, the user info and the listener. initialize must run first, because it
 * sets activity and tokenStore.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.ui.InAppBrowserActivity;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public class AuthForNintendo extends AuthProvider{


	private String serverMode;
	private String mapiLocation;
	private SharedPreferences tokenStore;
	private Activity activity;
	/**
	 * Supplies both the auth type set in initialize and the partner code sent to the server.
	 */
	private LoginProviderType loginType;
	/**
	 * Listener of the latest login; clearSession sets it to null.
	 */
	private MocaaListener.LoginResultListener loginListener;


	public AuthForNintendo(LoginProviderType loginType) {
		this.loginType = loginType;
	}

	/**
	 * The extras configure InAppBrowserActivity's frames and options, and kKEY_LOGIN passes the
	 * login type's key name.
	 */
	private void launchBrowser(Activity activity)
	{
		String url = buildAuthorizeUrl();

		Intent i = new Intent(activity, InAppBrowserActivity.class);
		i.putExtra("kKEY_ACTIVITY_TYPE", 1);
		i.putExtra("kKEY_URL", url);
		i.putExtra("kKEY_USE_TOP_FRAME", true);
		i.putExtra("kKEY_USE_BOTTOM_FRAME", false);
		i.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
		i.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
		i.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
		i.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
		i.putExtra("kKEY_LOGIN", getAuthType().getLoginTypeKeyName());
        i.setPackage(activity.getPackageName());
		// onActivityResult handles only this request code, so the two must match.
		activity.startActivityForResult(i, 9773);
	}

	/**
	 * Both null and empty stored values come back as an empty string, so callers can test the
	 * result with isEmpty alone.
	 */
	private String getAccessToken()
	{
		String accessToken = tokenStore.getString("ACCESS_TOKEN", "");
		if( TextUtils.isEmpty(accessToken) == true ) {
			return "";
		} else {
			return accessToken;
		}
	}

	private int getExpiresIn()
	{
		return tokenStore.getInt("EXPIRES_IN", 0);
	}

	private String getIdToken()
	{
		String idToken = tokenStore.getString("ID_TOKEN", "");
		if( TextUtils.isEmpty(idToken) == true ) {
			return "";
		} else {
			return idToken;
		}
	}

	private String getRefreshToken()
	{
		return tokenStore.getString("REFRESH_TOKEN", "");
	}

	/**
	 * A 130-bit random number in base 32 has at most 26 digits from 0-9 and a-v. All of these are
	 * URL-safe, so encoding leaves the string unchanged, and the fallback returns it as is.
	 */
	private static String generateState(){
		SecureRandom random = new SecureRandom();
		String randomStr = new BigInteger(130, random).toString(32);
		String encoded;
		try {
			encoded = URLEncoder.encode(randomStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			encoded = randomStr;
		}
		return encoded;
	}

	private String buildAuthorizeUrl(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("serviceCode", MocaaSDK.getSdk().getConfig().getServiceCode());
		params.put("partnerCode", loginType.getLoginTypeCodeName());
		String returnUrl = activity.getPackageName() + "://mocaa";
		params.put("returnUrl", returnUrl);
		params.put("state", generateState());

		return String.format("%s%s?%s",
				ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.ROOT),
				"/account/nintendo/Authorize",
				UrlQueryBuilder.getQueryParameter(params));
	}

	/**
	 * tokenStore is null before initialize, hence the check. commit writes synchronously, so a
	 * following login sees the empty store and goes to the browser.
	 */
	private void clearSession()
	{
		if(tokenStore != null){
			SharedPreferences.Editor editor = tokenStore.edit();
			editor.clear();
			editor.commit();
		}
		clearUserInfo();
		loginListener = null;
	}

	/**
	 * Clears only local state and reports success at once on the calling thread, the same as
	 * logout; no server call is made.
	 */
	@Override
	public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
		clearSession();
		listener.onResult(MocaaAuthResult.resultFromSuccess());
	}

	@Override
	public String getPartnerCode() {
		return loginType.getLoginTypeCodeName();
	}

	@Override
	public String getToken(Context context) {
		return getAccessToken();
	}

	@Override
	public void initialize(Activity activity) {
		this.activity = activity;
		// The store is private to the app and outlives the process, so tokens from an earlier run
		// make login take the requestMeInfo path.
		tokenStore = activity.getSharedPreferences("co.kr.nintendo.tokenstore", Context.MODE_PRIVATE);
		if(tokenStore == null){
			throw new RuntimeException("Can't load Preferences Name:co.kr.nintendo.tokenstore");
		}
		setAuthType(loginType);
		serverMode = MocaaSDK.getSdk().getConfig().getServerMode();
		mapiLocation = MocaaSDK.getSdk().getConfig().getMapiLocation();
	}

	@Override
	public void updateStatus(Activity activity) {
		//nothing to do
	}

	@Override
	public void login(Activity activity, MocaaListener.LoginResultListener listener) {
		loginListener = listener;
		// A stored access token skips the browser entirely; any failure in requestMeInfo clears
		// the store, so the next login falls back to the browser.
		if(!TextUtils.isEmpty(getAccessToken())){
			requestMeInfo(activity);
		}else{
			launchBrowser(activity);
		}
	}

	@Override
	public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
		clearSession();
		listener.onResult(MocaaAuthResult.resultFromSuccess());
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			// A result code other than RESULT_OK counts as a cancel (100202), the same as an empty
			// "code" extra.
			case 9773:
				if( Activity.RESULT_OK == resultCode ) {
					// The "code" extra carries a JSON object, not a bare code.
					String jsonString = data.getStringExtra("code");
					// A missing "code" extra is reported as cancel (100202), as a closed browser is.
					if (TextUtils.isEmpty(jsonString)) {
						loginListener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
						clearSession();
						return;
					}
					try {
						JSONObject jsonObject = new JSONObject(jsonString);
						// A missing return_code defaults to 0 and counts as failure. For example,
						// return_code 5 reports 100201 with "returnCode = 5" and clears the
						// session; only 1 goes on to save tokens.
						int result_code = jsonObject.optInt("return_code", 0);
						if (1 != result_code) {
							MocaaLog.logError(TAG, "Fail Nintendo onActivity returnCode =" + result_code);
							loginListener.onResult(MocaaAuthResult.resultFromError(100201, "returnCode = " + result_code), null, null, null);
							clearSession();
							return;
						}
						String userId = jsonObject.optString("id");
						saveTokens(jsonObject.optString("id_token", ""),
								jsonObject.optString("access_token", ""),
								jsonObject.optString("refresh_token", ""),
								jsonObject.optInt("expires_in", 0));

						// Only the user id comes from the response; email and display name are
						// whatever the base class already holds.
						setUserId(userId);
						loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());

					} catch (JSONException e) {
						MocaaLog.logError(TAG, "Fail Nintendo JSONException code=" + jsonString);
						loginListener.onResult(MocaaAuthResult.resultFromError(100105, "JSONException = " + e.getMessage()), null, null, null);
						clearSession();
						return;
					}
				}else {
					MocaaLog.logError(TAG, "Fail Nintendo onActivity resultCode =" + resultCode);
					loginListener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
					clearSession();
				}
				break;
		}

	}

	/**
	 * commit writes synchronously, so buildMeRequestBody on the next login reads these values.
	 */
	private void saveTokens(String idToken, String accessToken, String refreshToken, int expiresIn) {
		SharedPreferences.Editor editor = tokenStore.edit();
		editor.putString("ID_TOKEN", idToken);
		editor.putString("ACCESS_TOKEN", accessToken);
		editor.putString("REFRESH_TOKEN", refreshToken);
		editor.putInt("EXPIRES_IN", expiresIn);
		editor.commit();
	}

	private void requestMeInfo(Activity activity){
		// The listener is captured now because clearSession can null the field before the
		// asynchronous response arrives.
		final MocaaListener.LoginResultListener pendingListener = loginListener;
		if(pendingListener == null){
			MocaaLog.logError(TAG, "Login MocaaListener.LoginResultListener is null");
			clearSession();
			return;
		}
		// The bearer value is the SDK token manager's access token, not this provider's stored
		// token; the provider tokens travel in the encrypted body instead.
		final String authorizationString = "Bearer " + MocaaSDK.getSdk().getTokenManager().getAccessToken();

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", authorizationString);
		headers.put("UUID", MocaaDevice.getCachedUUID());
		headers.put("Enc-Mode", "AESGCM");

		String rootEp = String.format("%s%s",
				ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.ROOT),
				"/account/");

		// A new Retrofit instance is built for each call. Its base URL ends in a slash, and
		// MeEndPoints' relative path resolves against it.
		MeEndPoints meEndPoints = new Retrofit.Builder()
				.baseUrl(rootEp)
				.addConverterFactory(new JsonConverterFactory())
				.build()
				.create(MeEndPoints.class);
		JSONObject meInputParams = buildMeRequestBody();
		// The body is encrypted with the session key, and the response body is decrypted the same
		// way before parsing.
		String encryptedMeInputParams = CryptoUtil.encryptWithSession(meInputParams.toString());

		Call<String> call = meEndPoints.action(headers, encryptedMeInputParams);

		// Failures map as follows: a non-2xx HTTP status gives 100105, a return_code other than 1
		// gives 100201, bad JSON gives 100105, any other exception gives 100206, and a transport
		// failure gives 100103. Each of these clears the session.
		call.enqueue(new Callback<String>() {
			@Override
			public void onResponse(final Call<String> call, Response<String> response) {
				String jsonString = "";
				try {
					if (!response.isSuccessful()) {
						MocaaLog.logError(TAG, "Fail Call Nintendo ME, response =" + response.message());
						pendingListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(response.code())), null, null, null);
						clearSession();
						return;
					}
					// A null body throws here, which the generic catch turns into 100206.
					jsonString = CryptoUtil.decryptWithSession(response.body().toString());

					JSONObject jsonObject = new JSONObject(jsonString);
					int result_code = jsonObject.optInt("return_code", 0);
					if (1 != result_code) {
						MocaaLog.logError(TAG, "Fail Nintendo ME returnCode =" + result_code);
						pendingListener.onResult(MocaaAuthResult.resultFromError(100201, "returnCode = " + result_code), null, null, null);
						clearSession();
						return;
					}
					String userId = jsonObject.optString("id");

					String idToken = jsonObject.optString("id_token", "");
					String accessToken = jsonObject.optString("access_token", "");
					String refreshToken = jsonObject.optString("refresh_token", "");
					int expiresIn = jsonObject.optInt("expires_in", 0);
					// On success the tokens returned by the server replace the stored ones.
					saveTokens(idToken, accessToken,refreshToken, expiresIn);

					setUserId(userId);

					pendingListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
				} catch (JSONException e) {
					MocaaLog.logError(TAG, "Fail Nintendo ME JSONException jsonString=" + jsonString);
					if (pendingListener != null) {
						pendingListener.onResult(MocaaAuthResult.resultFromError(100105, "JSONException = " + e.getMessage()), null, null, null);
					}
					clearSession();
				} catch (Exception e) {
					MocaaLog.logError(TAG, "Fail Nintendo ME Exception : " + e.getMessage());
					if (pendingListener != null) {
						pendingListener.onResult(MocaaAuthResult.resultFromError(100206, e.getMessage()),null, null, null);
					}
					clearSession();
				}
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				MocaaLog.logError(TAG, "Fail Nintendo ME onFailure throwable=" + t.getMessage());
				if (pendingListener != null) {
					pendingListener.onResult(MocaaAuthResult.resultFromError(100103, t.getMessage()),null, null, null);
				}
				clearSession();
			}
		});
	}

	/**
	 * The relative path is resolved against the "/account/" base URL built in requestMeInfo.
	 */
	private interface MeEndPoints {
		@POST("nintendo/me")
		Call<String> action(@HeaderMap Map<String, String> headers, @Body String meInputParams);
	}
	
	/**
	 * Sends the stored token set together with device and app fields. sdk_version is a fixed
	 * literal. If a put throws, the partly filled object is still returned.
	 */
	private JSONObject buildMeRequestBody(){

		MocaaConfig config = MocaaSDK.getSdk().getConfig();

		String serviceCode = config.getServiceCode();
		String serviceGameCode = loginType.getLoginTypeCodeName();
		String idToken = getIdToken();
		String accessToken = getAccessToken();
		String refreshToken = getRefreshToken();
		int expiresIn = getExpiresIn();

		String uuid = MocaaDevice.getCachedUUID();

		String sessionId = MocaaDevice.getSessionId();
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("service_code", StringUtil.nullToEmpty(serviceCode));
			jsonParams.put("uuid", StringUtil.nullToEmpty(uuid));
			jsonParams.put("session_id", StringUtil.nullToEmpty(sessionId));

			jsonParams.put("partner_code", StringUtil.nullToEmpty(serviceGameCode));
			jsonParams.put("id_token", StringUtil.nullToEmpty(idToken));
			jsonParams.put("access_token", StringUtil.nullToEmpty(accessToken));
			jsonParams.put("refresh_token", StringUtil.nullToEmpty(refreshToken));
			jsonParams.put("expires_in", expiresIn);

			jsonParams.put("os_type", StringUtil.nullToEmpty(MocaaDevice.getOSType()));
			jsonParams.put("store_type", StringUtil.nullToEmpty(config.getStoreTypeName()));
			jsonParams.put("app_version", StringUtil.nullToEmpty(config.getAppVersion()));
			jsonParams.put("sdk_version", StringUtil.nullToEmpty("4.8.0"));

			jsonParams.put("client_ip", StringUtil.nullToEmpty(MocaaDevice.getClientIp(null)));
		} catch (JSONException e) {

		}

		return jsonParams;
	}

}
