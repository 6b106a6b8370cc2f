/*
 * Implements Apple sign-in as an AuthProvider. initialize binds the activity and a private
 * preferences store. login either asks the server to validate stored tokens or opens the in-app
 * browser at the server's authorize page. The browser result comes back through onActivityResult
 * under request code 9773, where a JSON payload is parsed and its tokens saved; the server check
 * in requestMeInfo posts the stored tokens and saves the ones it returns. Each failure path
 * reports an error to the pending listener and then clears tokens, user info and listener, so the
 * next login starts from the browser again.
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

public class AuthForApple extends AuthProvider {

	/**
	 * Fixed at construction; supplies the partner code sent to the server.
	 */
	private LoginProviderType loginProviderType;
	private String serverMode;
	private String mapiLocation;
	
	/**
	 * Set by initialize and read only to build the return URL from the package name;
	 * startBrowserLogin uses the activity passed to it instead.
	 */
	private Activity activity;
	/**
	 * Token store loaded in initialize; the token getters read it without a null check, so
	 * initialize must run before login or getToken.
	 */
	private SharedPreferences preferences;
	
	//AUTH Apple API
	private interface MeEndPoints {
        @POST("appleid/me")
        Call<String> action(@HeaderMap Map<String, String> headers, @Body String param);
    }
	
	/**
	 * Set by login and reset to null by clearSession.
	 */
	private MocaaListener.LoginResultListener loginListener;

	public AuthForApple(LoginProviderType loginProviderType) {
		this.loginProviderType = loginProviderType;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	private String getAccessToken() {
		String value = preferences.getString("ACCESS_TOKEN", "");
		// Turns a null or empty stored value into "", which login tests to choose between the
		// server check and the browser.
		return TextUtils.isEmpty(value) ? "" : value;
	}
	private int getExpiresIn() {
		int value = preferences.getInt("EXPIRES_IN", 0);
		return value;
	}
	private String getIdToken() {
		String value = preferences.getString("ID_TOKEN", "");
		return TextUtils.isEmpty(value) ? "" : value;
	}
	private String getRefreshToken() {
		String value = preferences.getString("REFRESH_TOKEN", "");
		return value;
	}
	
	private String buildAuthorizeUrl() {
		Map<String, String> params = new HashMap<>();
		params.put("serviceCode", MocaaSDK.getSdk().getConfig().getServiceCode());
		params.put("partnerCode", loginProviderType.getLoginTypeCodeName());
		params.put("returnUrl", activity.getPackageName() + "://mocaa");		
		// A new state value is generated on every call.
		String state = generateState();
		params.put("state", state);
		
		String endPoint = String.format("%s%s", 
				ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.ROOT),  
				"/account/appleid/Authorize");
		String url = endPoint + "?" + UrlQueryBuilder.getQueryParameter(params);
		return url;
	}
	
	/**
	 * Clears every key in this store, not just the four token keys, and commit writes
	 * synchronously; the null check lets this run before initialize has loaded the store.
	 */
	private void clearSession() {
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
		}
		
		clearUserInfo();
		loginListener = null;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {		
		// Disconnect and logout do the same local cleanup and always report success; no server
		// call is made here.
		clearSession();
		listener.onResult(MocaaAuthResult.resultFromSuccess());
	}

	@Override
	public String getPartnerCode() {
		return loginProviderType.getLoginTypeCodeName(); 
	}

	@Override
	public String getToken(Context context) {
		// Returns the stored id token, or "" when none is stored.
		return getIdToken();
	}

	@Override
	public void initialize(Activity activity) {
		this.activity = activity;
		
		//load sharedpref
		final String preferenceName = "co.kr.apple.tokenstore";
		// MODE_PRIVATE keeps this token store readable only by this app.
		preferences = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		if (null == preferences) {			
			throw new RuntimeException("Can't load Preferences Name:" + preferenceName);	
		}
		
		setAuthType(loginProviderType);
		serverMode = MocaaSDK.getSdk().getConfig().getServerMode();	
		mapiLocation = MocaaSDK.getSdk().getConfig().getMapiLocation();
		
		// Set last, after the config values have been read.
		setStatus(AuthStatus.Initialized);
	}

	@Override
	public void login(Activity activity, MocaaListener.LoginResultListener listener) {
		this.loginListener = listener;
		
		// A non-empty stored id token means an earlier login saved tokens, so the server is asked
		// to validate them instead of showing the browser.
		if (!TextUtils.isEmpty(getIdToken())) {
			//has idToken, Apple session maybe valid.
			requestMeInfo(activity);			
		}
		else {
			startBrowserLogin(activity);			
		}		
	}
	
	@Override
	public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
		clearSession();
		listener.onResult(MocaaAuthResult.resultFromSuccess());
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// 9773 matches the request code startBrowserLogin passes to startActivityForResult;
		// results for other request codes are ignored.
		if (9773 == requestCode) {			
			if (Activity.RESULT_OK == resultCode) {
				// The "code" extra carries the whole login result as a JSON string, which is
				// parsed below.
				final String code = data.getStringExtra("code");
				if (!TextUtils.isEmpty(code)) {					
					try {
						JSONObject retJSON = new JSONObject(code);
						
						// A missing return_code reads as 0; only 1 counts as success.
						int returnCode = retJSON.optInt("return_code", 0);
						// The cancel case is tested before the general != 1 test, so it is
						// reported with 100202 rather than 100201.
						if (returnCode == MocaaError.USER_CANCEL_APPLE_LOGIN) {
							MocaaLog.logError(TAG, "User Cancel Apple onActivity returnCode =" + returnCode);	
							setErrorLogData(getAuthType().getLoginTypeKeyName().toLowerCase(), returnCode, "cancel apple onActivity", "cancel", null);
							loginListener.onResult(MocaaAuthResult.resultFromError(100202, "returnCode = " + returnCode), null, null, null);
							clearSession();
						}
						else if (returnCode != 1) {
							MocaaLog.logError(TAG, "Fail Apple onActivity returnCode =" + returnCode);	
							setErrorLogData(getAuthType().getLoginTypeKeyName().toLowerCase(), returnCode, "fail apple onActivity", "fail", null);
							loginListener.onResult(MocaaAuthResult.resultFromError(100201, "returnCode = " + returnCode), null, null, null);
							clearSession();
						}
						else {
			           		String idValue = retJSON.optString("id");
			           		String id_tokenValue = retJSON.optString("id_token", "");
			           		String access_tokenValue = retJSON.optString("access_token", "");
			           		String refresh_tokenValue = retJSON.optString("refresh_token", "");
			           		int expires_inValue = retJSON.optInt("expires_in", 0);
			           		
			           		// Status becomes Authenticated before the tokens are saved, whereas
			           		// the server-check path sets it after saving.
			           		setStatus(AuthStatus.Authenticated);
			           		
							//store
							saveTokens(id_tokenValue, access_tokenValue, refresh_tokenValue, expires_inValue);
							
							// Only this browser path records the refresh token as revoke criteria;
							// requestMeInfo saves a refresh token but does not call
							// setRevokeCriteria.
							setRevokeCriteria(refresh_tokenValue);
							setUserId(idValue);							
			        		// This class sets only the user id; email and display name come from
			        		// the base class as they are.
			        		loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
						}
					} catch (JSONException e) {
						//stop if fail
						MocaaLog.logError(TAG, "Fail Apple JSONException");
						// JSON errors are logged with return code 0 and reported with 100105, the
						// code requestMeInfo also uses for HTTP and JSON failures.
						setErrorLogData(getAuthType().getLoginTypeKeyName().toLowerCase(), 0, e.getMessage(), "exception", null);
						loginListener.onResult(MocaaAuthResult.resultFromError(100105, "JSONException = " + e.getMessage()), null, null, null);
						clearSession();
					}
				}
				else { // no login result: reported as cancel, as a closed browser is
					loginListener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
					clearSession();
				}
			}	
			else { // not ok
				// Any result code other than RESULT_OK is logged but reported with 100202, the
				// same code as a user cancel.
				MocaaLog.logError(TAG, "Fail Apple onActivity resultCode =" + resultCode);
				loginListener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
				clearSession();
			}
		}
	}
	
	@Override
	public void updateStatus(Activity activity) {
		// do nothing.
	}
	
	/**
	 * Opens the app's own InAppBrowserActivity at the authorize URL with every frame and popup
	 * option off; setPackage keeps the intent inside this app, and the result returns to
	 * onActivityResult under request code 9773.
	 */
	private void startBrowserLogin(Activity activity ) {
		String url = buildAuthorizeUrl();
		Intent intent = new Intent(activity, InAppBrowserActivity.class);
		intent.putExtra("kKEY_ACTIVITY_TYPE", 1);
		intent.putExtra("kKEY_URL", url);
		intent.putExtra("kKEY_USE_TOP_FRAME",       false);  // 상단  frame
		intent.putExtra("kKEY_USE_BOTTOM_FRAME",    false);  // 하단  frame
		intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN",false); // 다시 열지 않기
		intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY",false); // 오늘 다시 보지 않기
		intent.putExtra("kKEY_USE_USE_SCROLL_TOP",  false);
		intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME",false);   // 팝업에 이미지도 같이 띄우기
	    // 통합회원 로그인 타입 정보
	    intent.putExtra("kKEY_LOGIN", getAuthType().getLoginTypeKeyName());		
	    intent.setPackage(activity.getPackageName());
	    activity.startActivityForResult(intent, 9773);		
	}
	
	/**
	 * Writes all four values in one commit, replacing earlier tokens; when a response lacked a
	 * field, its "" or 0 default is stored as is.
	 */
	private void saveTokens(String idTokenValue, String access_tokenValue, String refresh_tokenValue, int expires_inValue) {
		//store
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("ID_TOKEN", idTokenValue);
		editor.putString("ACCESS_TOKEN", access_tokenValue);
		editor.putString("REFRESH_TOKEN", refresh_tokenValue);
		editor.putInt("EXPIRES_IN", expires_inValue);
		editor.commit();

	}
	
	private void requestMeInfo(Activity activity) {
		// Copied into a local so the callbacks report to the login that started this request even
		// after clearSession sets the field to null.
		MocaaListener.LoginResultListener l = this.loginListener;
		if (null == l) {
			MocaaLog.logError(TAG, "Login MocaaListener.LoginResultListener is null");
			clearSession();
			return;
		}
		
        // The Bearer header carries the SDK token manager's access token; the stored provider
        // access token travels only in the request body.
        String accessToken = "Bearer " + MocaaSDK.getSdk().getTokenManager().getAccessToken();
        
        //prepare headers
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", accessToken);
        headers.put("UUID", MocaaDevice.getCachedUUID());
        headers.put("Enc-Mode", "AESGCM");
        
        // The base URL ends in /account/ so the relative path appleid/me resolves under it;
        // Retrofit rejects a base URL without the trailing slash.
        String endPoint = String.format("%s%s", 
        		ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.ROOT), 
        		"/account/"
        );
        
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(endPoint)
                .addConverterFactory(new JsonConverterFactory())
                .build();
        MeEndPoints endPointTarget = retrofit.create(MeEndPoints.class);
        // the request body is encrypted and the response body decrypted with the session key
        Call<String> call = endPointTarget.action(headers, CryptoUtil.encryptWithSession(buildRequestJson().toString()));
        // enqueue returns at once; the login result is delivered only from one of the two
        // callbacks below.
        call.enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
            	// Network failures and failures to build or convert the call end here and are
            	// reported with 100103.
            	MocaaLog.logError(TAG, "Fail Apple ME onFailure throwable=" + t.getMessage());
            	if (null != l)
            		l.onResult(MocaaAuthResult.resultFromError(100103, t.getMessage()), null, null, null);
            	clearSession();
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
        		String jsonString = "";
            	try {
            		
                // A status outside 200–299 is reported with 100105, with the HTTP code in the
                // message.
                if (!response.isSuccessful()) {
                	MocaaLog.logError(TAG, "Fail Call Apple ME, response =" + response.message());
                	l.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(response.code())), null, null, null);
                	clearSession();
                	return;
                }
                
                // Any exception here other than JSONException, including one from a missing body,
                // ends in the general handler with 100206.
                jsonString =  CryptoUtil.decryptWithSession(response.body().toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                int returnCode = jsonObject.optInt("return_code", 0);
                // As in onActivityResult, only return_code 1 is success; a missing code reads as
                // 0.
                if (returnCode != 1) {
                	MocaaLog.logError(TAG, "Fail Apple ME returnCode =" + returnCode);
                	l.onResult(MocaaAuthResult.resultFromError(100201, "returnCode = " + returnCode), null, null, null);
                	clearSession();
                	return;
                }
                
                
           		String idValue = jsonObject.optString("id");
	       		String id_tokenValue = jsonObject.optString("id_token", "");
	       		String access_tokenValue = jsonObject.optString("access_token", "");
	       		String refresh_tokenValue = jsonObject.optString("refresh_token", "");
	       		int expires_inValue = jsonObject.optInt("expires_in", 0);
	       		
				//store
	       		saveTokens(id_tokenValue, access_tokenValue, refresh_tokenValue, expires_inValue);
	       		
	       		setUserId(idValue);
	       		
	       		setStatus(AuthStatus.Authenticated);
	       		l.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
            	}
        		catch (JSONException e) {
        			MocaaLog.logError(TAG, "Fail Apple ME JSONException");
        			if (null != l) 
            			l.onResult(MocaaAuthResult.resultFromError(100105, "JSONException = " + e.getMessage()), null, null, null);
        			clearSession();
        		}
            	catch(Exception e) {
            		MocaaLog.logError(TAG, "Fail Apple ME Exception : " + e.getMessage());
        			if (null != l)
            			l.onResult(MocaaAuthResult.resultFromError(100206, e.getMessage()), null, null, null);         
        			clearSession();
				}
            }
        });		
	}

	/**
	 * Draws 130 random bits and writes them in base 32, giving at most 26 characters from 0–9 and
	 * a–v; these need no escaping, so URL encoding leaves the string unchanged, and the raw state
	 * is the fallback if UTF-8 is rejected.
	 */
	private String generateState() {
		SecureRandom random = new SecureRandom();
		String state = new BigInteger(130, random).toString(32);
		try {
			return URLEncoder.encode( state, "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return state;
		}
	} 
	
	/**
	 * Gathers SDK config, device values and the stored tokens into the body for appleid/me; each
	 * string passes through nullToEmpty, and a JSONException stops filling and returns the object
	 * with only the fields put so far.
	 */
	private JSONObject buildRequestJson() {
		MocaaConfig config = MocaaSDK.getSdk().getConfig();
		final String serviceCodeValue = config.getServiceCode();
		final String partnerCodeValue = loginProviderType.getLoginTypeCodeName();
		final String idTokenValue = getIdToken();
		final String accessTokenValue = getAccessToken();
		final String refreshTokenValue = getRefreshToken();
		final int expiresInValue = getExpiresIn();
		final String uuidValue = MocaaDevice.getCachedUUID();
		final String sessionIdValue = MocaaDevice.getSessionId();
		
		JSONObject json = new JSONObject();
		try {			
			json.put("service_code", StringUtil.nullToEmpty(serviceCodeValue));
			json.put("uuid", StringUtil.nullToEmpty(uuidValue));
			json.put("session_id", StringUtil.nullToEmpty(sessionIdValue));
			json.put("partner_code", StringUtil.nullToEmpty(partnerCodeValue));
			json.put("id_token", StringUtil.nullToEmpty(idTokenValue));
			json.put("access_token", StringUtil.nullToEmpty(accessTokenValue));
			json.put("refresh_token", StringUtil.nullToEmpty(refreshTokenValue));
			json.put("expires_in", expiresInValue);
			json.put("os_type", StringUtil.nullToEmpty(MocaaDevice.getOSType()));
			json.put("store_type", StringUtil.nullToEmpty(config.getStoreTypeName()));
			json.put("app_version", StringUtil.nullToEmpty(config.getAppVersion()));
			// sdk_version is a fixed literal, not read from the config.
			json.put("sdk_version", StringUtil.nullToEmpty("4.8.0"));
			json.put("client_ip", StringUtil.nullToEmpty(MocaaDevice.getClientIp(null)));
		} catch (JSONException e) {
		}
		
		return json;
	}
}
