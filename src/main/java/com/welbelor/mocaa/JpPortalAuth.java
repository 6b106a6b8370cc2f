/*
 * Logs a user in through a portal OAuth authorization-code flow, keeping the portal's access
 * token, refresh token and expiry in a private SharedPreferences file. login picks one of three
 * paths: a cached unexpired token goes straight to fetchUserInfo; a missing refresh token opens
 * the authorize page in Custom Tabs or the in-app browser; otherwise refreshAccessToken runs. The
 * browser returns through onActivityResult, which checks code and state before exchangeCode.
 * Exchange and refresh both save tokens and then call fetchUserInfo, which reports the user to
 * loginListener. initialize must run first, because it opens prefs and sets redirectUri and
 * serverMode.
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
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JP portal OAuth login provider.
 */

public class JpPortalAuth extends AuthProvider {
	/**
	 * Only SERVER_ALPHA and SERVER_DEV change the host prefix in buildUrl; every other value,
	 * including this default, uses the live hosts.
	 */
	private String serverMode = "SERVER_LIVE";
	/**
	 * Set in initialize; the same value is sent in the authorize URL and in exchangeCode, and the
	 * two must match.
	 */
	private String redirectUri = "";
	final private String clientId;
	final private String clientSecret;
	final private String callbackUrl;
	private SharedPreferences prefs;
	/**
	 * Created fresh for each Custom Tabs launch and handed to CustomTabsActivity; onActivityResult
	 * reads the returned code and state from it.
	 */
	private Intent parentIntent = null;
	/**
	 * The state of the most recently built authorize URL; only a callback carrying this exact
	 * value is accepted.
	 */
	private String state = null;
	/**
	 * Limits fetchUserInfo to one refresh retry on 401 per login call; login resets it.
	 */
	private boolean refreshed;

	JpPortalAuth(String clientId, String clientSecret, String callbackUrl)
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.callbackUrl = callbackUrl;
	}

	private String getClientId() {
		return clientId;
	}

	private String getClientSecret() {
		return clientSecret;
	}

	private String getAccessToken() {
		// An expired token is reported as empty, so login falls through to the refresh or browser
		// path instead of using it.
		String accessToken = prefs.getString("ACCESS_TOKEN", "");
		if( TextUtils.isEmpty(accessToken) ) return "";

		long expireAt = getExpireAt();
		if( UrlQueryBuilder.isExpired(expireAt) ) return "";

		return accessToken;
	}

	private long getExpireAt() {
		// 0L when no expiry has been saved.
		return prefs.getLong("EXPIRE_AT", 0L);
	}

	private String getRefreshToken() {
		return prefs.getString("REFRESH_TOKEN", "");
	}

	private void startInAppBrowser(Activity activity) {
		String url = buildAuthorizeUrl();

		Intent intent = new Intent(activity, InAppBrowserActivity.class);
		intent.putExtra("kKEY_ACTIVITY_TYPE", 1);
		intent.putExtra("kKEY_URL", url);
		intent.putExtra("kKEY_USE_TOP_FRAME", true);
		intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
		intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
		intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
		intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
		intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
		// setPackage keeps the intent inside this app.
		intent.setPackage(activity.getPackageName());
		// Both browser flows use request code 8797, and onActivityResult ignores any other code.
		activity.startActivityForResult(intent, 8797);
	}

	private void startCustomTabs(Activity activity) {
        String url = buildAuthorizeUrl();

        Intent intent = new Intent(activity, CustomTabsActivity.class);
        intent.putExtra("kKEY_URL", url);
        intent.setPackage(activity.getPackageName());

        // A new parentIntent replaces any earlier one, so a code left from a previous Custom Tabs
        // attempt is not read again.
        parentIntent = new Intent();
        CustomTabsActivity.setParentIntent(parentIntent);
        activity.startActivityForResult(intent, 8797);
    }

	private String buildAuthorizeUrl() {
		String clientId = getClientId();
		// Overwrites the stored state on every call, so only the most recently built authorize URL
		// can complete a login.
		state = generateState();

		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("client_id", clientId);
		paramMap.put("state", state);
		paramMap.put("scope", "email nickname");
		paramMap.put("redirect_uri", redirectUri);
		paramMap.put("response_type", "code");

		String queryParam = UrlQueryBuilder.getQueryParameter(paramMap);
		String format = "https://%sapis.sample-portal.example/OAuth/Authorize";

		// buildUrl fills the host prefix first, and the query string follows after a question
		// mark. For example, SERVER_DEV turns %s into dev-, giving a dev-apis host.
		String url = String.format("%s?%s", buildUrl(format), queryParam);
		return url;
	}	

	private String generateState() {
		SecureRandom sr = new SecureRandom();
		// 130 random bits printed in base 32 give at most 26 characters, all from 0-9 and a-v,
		// none of which URL encoding changes.
		String state = new BigInteger(130, sr).toString(32);
		try {
			state = URLEncoder.encode(state, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {e.printStackTrace();}

		return state;
	}

	private void clearTokens() {
		// Clears every key in the token store, not just the three token entries, and also drops
		// the pending login listener.
		if( prefs!=null)prefs.edit().clear().commit();
		clearUserInfo();
		loginListener = null;
	}

	private void removeRefreshToken() {
		// With the refresh token gone, the next login skips refreshAccessToken and opens the
		// authorize page.
		prefs.edit().remove("REFRESH_TOKEN").commit();
		MocaaLog.logDebug("AuthForPortalJP", "remove refreshToken");
	}

	@Override
	public void initialize(Activity activity) {
		prefs = activity.getSharedPreferences("jp.welbelor.tokenstore", Context.MODE_PRIVATE);
		if( prefs==null ){
			throw new RuntimeException("Can't load Preferences Name:jp.welbelor.tokenstore");
		}
		
		this.setAuthType(LoginProviderType.WELBELOR_JP);
		this.serverMode = MocaaSDK.getSdk().getConfig().getServerMode();

		// The third-party configuration uses a fixed custom scheme, matching the Custom Tabs path
		// in login. Otherwise the scheme is this app's package name, matching the in-app browser
		// path.
		if (MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()) {
			redirectUri = "com.welbelor.mocaa.customtabs://mocaa";
		} else {
			redirectUri = activity.getPackageName() + "://mocaa";
		}
	}

	@Override
	public void updateStatus(Activity activity) {
		;
	}

	private MocaaListener.LoginResultListener loginListener;

	@Override
	public void login(Activity activity, MocaaListener.LoginResultListener listener) {
		// Kept in a field because every later step, including onActivityResult and the HTTP
		// callbacks, reports through it.
		loginListener = listener;
		refreshed = false;

		// An unexpired access token is tried before the refresh token, and the browser opens only
		// when no refresh token is stored.
		if( !TextUtils.isEmpty( getAccessToken() ) ) {
			fetchUserInfo(activity);
		} else if( TextUtils.isEmpty( getRefreshToken() ) ) {
			if (MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()) {
				startCustomTabs(activity);
			} else {
				startInAppBrowser(activity);
			}
		} else {
			refreshAccessToken(activity);
		}
	}

	@Override
	public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
		// Leaves the next login with neither stored tokens nor portal cookies; no request is sent
		// to the portal.
		clearTokens();
		clearCookies(activity);

		MocaaAuthResult result = MocaaAuthResult.resultFromSuccess();
		listener.onResult(result);
	}

	@Override
	public void disconnect(Activity activity,
			MocaaListener.DisconnectResultListener listener) {
		// Performs the same local clearing as logout, and likewise sends nothing to the portal.
		clearTokens();
		clearCookies(activity);

		MocaaAuthResult result = MocaaAuthResult.resultFromSuccess();
		listener.onResult(result);
	}
	
	//==========================================================================
	// Get - Token
	//==========================================================================

	@Override 
	public String getToken(Context context) { 
		// Empty when no unexpired token is stored; AccessTokenManager.requestUpdateAccessToken
		// sends this value as partner_user_token.
		return "" + getAccessToken(); 
	}

	@Override 
	public String getPartnerCode() { 
		return "PTN001"; 
	}
	
	//==========================================================================
	// Activity
	//==========================================================================

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		
		// Results with any other request code are ignored here.
		if( requestCode!=8797 ) return;

		String code = null;
		if( Activity.RESULT_OK == resultCode ) {
			code = data.getStringExtra("code");
			// The code is used only when its state equals the value generated for the current
			// authorize URL. A null state means no authorize URL was built by this object, so
			// nothing is accepted.
			if( !TextUtils.isEmpty( code ) && state != null && state.equals( data.getStringExtra("state") ) ) {
				exchangeCode(activity, code);
				return;
			}
		}

		// the custom tabs flow hands the code back through the parent intent
		if( parentIntent!=null && parentIntent.hasExtra("code") ) {
			code = parentIntent.getStringExtra("code");
			if( !TextUtils.isEmpty( code ) && state != null && state.equals( parentIntent.getStringExtra("state") ) ) {
				exchangeCode(activity, code);
				return;
			}
		}

		// Reached when neither result carries a non-empty code with matching state, for example
		// when resultCode is not RESULT_OK and parentIntent has no code; the login ends with
		// 100202.
		loginListener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
	}

	//==========================================================================
	// Save Tokens
	//==========================================================================

	private void saveTokens(String access_token,String refresh_token,long expires_in_sec) {
		// The lifetime in seconds becomes an absolute expiry through
		// UrlQueryBuilder.calcExpireAtTime. commit writes synchronously, so fetchUserInfo, which
		// reads the token back from prefs, sees the new value.
		long expire_at = UrlQueryBuilder.calcExpireAtTime(expires_in_sec);
		prefs.edit()
				.putString("ACCESS_TOKEN",access_token)
				.putString("REFRESH_TOKEN",refresh_token)
				.putLong("EXPIRE_AT",expire_at)
				.commit();
	}

	private void clearCookies(Context context) {
		// Four forms of the portal domain are cleared: bare and dot-prefixed, each with and
		// without the https scheme.
		MocaaUtils.clearCookieWithDomain(context, "sample-portal.example");
		MocaaUtils.clearCookieWithDomain(context, ".sample-portal.example");
		MocaaUtils.clearCookieWithDomain(context, "https://sample-portal.example");
		MocaaUtils.clearCookieWithDomain(context, "https://.sample-portal.example");
	}

	//==========================================================================
	// Refresh access token - with REFRESH_TOKEN
	//==========================================================================

	private void refreshAccessToken(Activity activity) {
		String clientId = getClientId();
		String clientSecret = getClientSecret();
		String refreshToken = getRefreshToken();

		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("client_id", clientId);
		paramMap.put("client_secret", clientSecret);
		paramMap.put("refresh_token", refreshToken);
		// refresh_token grant, authenticated with the app's client id and secret.
		paramMap.put("grant_type", "refresh_token");

		String postParam = ConnectionFactory.createUrlEncodeFormData(paramMap);
		String url = "https://%sapis.sample-portal.example/OAuth/Token";

		try {
			HttpsURLConnection connection = ConnectionFactory.createConnectionForOAuth(buildUrl(url));
			
			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.setIgoreBodyCrypto(true);
			executor.request(connection, postParam, new HttpRequestExecutor.RequestCallback() {

				@Override
				public void onRequestResult(int httpStatus, String resultMessage, Exception exception) {
					if( HttpURLConnection.HTTP_OK!=httpStatus) {
						if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
							// refresh token rejected: start a new authorization
							if (MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()) {
								startCustomTabs(activity);
							} else {
								startInAppBrowser(activity);
							}
						}
						else {
							// Other non-200 statuses drop the refresh token and end the login with
							// 100105 carrying the status number.
							removeRefreshToken();
							loginListener.onResult(MocaaAuthResult.resultFromError(
									100105, "Http Response Code = " + Integer.toString(httpStatus))
									, null, null, null);
						}
						return;
					}

					try{
						JSONObject jsonObject = new JSONObject(resultMessage);	
						// optString and optLong yield empty strings and 0 instead of throwing, so
						// a missing field is not a parse error; only unparsable JSON reaches the
						// 100104 branch.
						String error = jsonObject.optString("error");
						String access_token = jsonObject.optString("access_token");
						String refresh_token = jsonObject.optString("refresh_token");
						long expires_in = jsonObject.optLong("expires_in");

						if( !TextUtils.isEmpty(error) ) {
							loginListener.onResult(MocaaAuthResult.resultFromError(100201, error), null, null, null);
						} else {
							// When the reply carries no new refresh token, the one already stored
							// is kept.
							saveTokens(access_token, TextUtils.isEmpty(refresh_token) ? getRefreshToken() : refresh_token, expires_in);
							fetchUserInfo(activity);
						}
					} catch (JSONException e) {
						loginListener.onResult(MocaaAuthResult.resultFromError(100104, e), null, null, null);
					}
				}
			});
		}
		catch(Exception e) {
			// Failures before the request starts end the login with 100103.
			loginListener.onResult(MocaaAuthResult.resultFromError(100103, e), null, null, null);
		}
	}	

	//==========================================================================
	// exchange access token
	//==========================================================================

	private void exchangeCode(Activity activity, String code) {
		String clientId = getClientId();
		String clientSecret = getClientSecret();

		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("client_id", clientId);
		paramMap.put("client_secret", clientSecret);
		// Must equal the redirect_uri sent by buildAuthorizeUrl; both read the same field.
		paramMap.put("redirect_uri", redirectUri);
		paramMap.put("code", code);
		paramMap.put("grant_type", "authorization_code");

		String postParam = ConnectionFactory.createUrlEncodeFormData(paramMap);
		String url = "https://%sapis.sample-portal.example/OAuth/Token";

		try {
			HttpsURLConnection connection = ConnectionFactory.createConnectionForOAuth(buildUrl(url));

			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.setIgoreBodyCrypto(true);
			executor.request(connection, postParam, new HttpRequestExecutor.RequestCallback() {

				@Override
				public void onRequestResult(int httpStatus,String resultMessage, Exception exception) {
					if( HttpURLConnection.HTTP_OK==httpStatus) {					
						try {
							JSONObject jsonObject = new JSONObject(resultMessage);
							String error = jsonObject.optString("error");
							String access_token = jsonObject.optString("access_token");
							String refresh_token = jsonObject.optString("refresh_token");
							long expires_in = jsonObject.optLong("expires_in");
	
							if(!TextUtils.isEmpty(error)) {
								loginListener.onResult(MocaaAuthResult.resultFromError(100201, error), null, null, null);
							}
							else {
								// Unlike refreshAccessToken, the refresh token from this reply is
								// saved even when it is empty.
								saveTokens(access_token, refresh_token, expires_in);
								fetchUserInfo(activity);
							}
						} catch (JSONException e) {
							loginListener.onResult(MocaaAuthResult.resultFromError(100104, e), null, null, null);
						}
					} else {
						// A failed exchange leaves stored tokens untouched and ends the login with
						// 100105.
						loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(httpStatus)), null, null, null);
					}
				}
			});
		}
		catch(Exception e) {
			loginListener.onResult(MocaaAuthResult.resultFromError(100103, e), null, null, null);
		}
	}

	//==========================================================================
	// access GetInfo
	//==========================================================================

	private void fetchUserInfo(Activity activity) {
		// Read back from prefs, so it is empty when the saved expiry has already passed.
		String accessToken = getAccessToken();
		try {
			String url ="https://%saccount.sample-portal.example/Account/GetInfo";
			HttpURLConnection connection = ConnectionFactory.createConnectionForOAuthApi(buildUrl(url), accessToken);
			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.setIgoreBodyCrypto(true);
			// Sent with an empty body, authorized only by the access token passed to
			// createConnectionForOAuthApi.
			executor.request(connection, "", new HttpRequestExecutor.RequestCallback() {
				public void onRequestResult(int httpStatus,String resultMessage, Exception exception) {				
					if( HttpURLConnection.HTTP_OK==httpStatus) {
						try{
							JSONObject jsonObject = new JSONObject(resultMessage);
							String account_no = jsonObject.optString("account_no");
							String email = jsonObject.optString("email");
							// Missing account_no, email or nickname become empty strings, so a 200
							// without them still counts as success.
							String nickname = jsonObject.optString("nickname", "");
							String error = jsonObject.optString("error");
	
							if(!TextUtils.isEmpty(error)) {
								loginListener.onResult(MocaaAuthResult.resultFromError(100201, error), null, null, null);
							}
							else {
								// The user fields are set before the listener runs, so getUserId,
								// getEmail and getDisplayName return the new values.
								setUserId(account_no);
								setEmail(email);
								setDisplayName(nickname);
								loginListener.onResult(MocaaAuthResult.resultFromSuccess(),getUserId(),getEmail(),getDisplayName());
							}
						} catch (JSONException e) {
							loginListener.onResult(MocaaAuthResult.resultFromError(100104, e), null, null, null);
						}
					} 
					else if( HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus && !refreshed ) {
						// Set before the retry, so a second 401 after the refresh falls to the
						// 100105 branch instead of looping.
						refreshed = true;
						refreshAccessToken(activity);
					} 
					else {
						loginListener.onResult(MocaaAuthResult.resultFromError(100105, "Http Response Code = " + Integer.toString(httpStatus)), null, null, null);
					}
				}
			});
		}
		catch(Exception e) {
			loginListener.onResult(MocaaAuthResult.resultFromError(100103, e), null, null, null);
		}
	}

	//==========================================================================
	// Utils
	//==========================================================================

	private String buildUrl(String format) {
		String region = "";
		// SERVER_ALPHA gives alpha-, SERVER_DEV gives dev-, and SERVER_LIVE or any unknown mode
		// gives an empty prefix, leaving the live host.
		if( !"SERVER_LIVE".equals(serverMode) ) {
			if( "SERVER_ALPHA".equals(serverMode) ) region = "alpha-";
			else if( "SERVER_DEV".equals(serverMode) ) region = "dev-";
		}
		return String.format(format, region);
	}
}
