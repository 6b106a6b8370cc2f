/*
 * Keeps the SDK's own API access token and classifies it as empty, valid or expired; the token
 * lives in the SDK's MocaaConfig, not in this object. requestNewAccessToken gets a token with a
 * client-credentials form post, and writes token, refresh token and expiry into the config before
 * calling back. requestUpdateAccessToken sends the current login's partner token with the current
 * access token, and passes the server's reply through untouched. tokenState is recomputed from the
 * config only in the constructor and in isValidAccessToken, so other readers may see a stale value
 * after updateTokenData or expiredAccessToken.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenManager {

	private static final String TAG = MocaaSDKImp.class.getName();
	private final MocaaSDKImp sdk;
	private Activity activity;
	
	public enum TokenState { Empty, Valid, Expired };
	/**
	 * Reflects the config only as of the last refreshTokenState call; the constructor computes it
	 * right away.
	 */
	TokenState tokenState = TokenState.Empty;


	AccessTokenManager(Activity activity, MocaaSDKImp sdk) {
				
		this.activity = activity;
		this.sdk = sdk;
		
		refreshTokenState();
	}
	
	private MocaaSDKImp getSdk() {
		return this.sdk;
	}
	
	//==========================================================================
	// Request New AccessToken
	//==========================================================================
	
	private String buildTokenRequestBody() {
		
		MocaaConfig config = getSdk().getConfig();
		HashMap<String, String> paramMap = new HashMap<String, String>();
		// Client-credentials grant: the app's configured client id and secret are the only
		// credentials sent, so no user login is involved in getting this token.
		paramMap.put("grant_type", "client_credentials");
		paramMap.put("client_id", config.getClientId());
		paramMap.put("client_secret", config.getClientSecret());

		String postParam = ConnectionFactory.createUrlEncodeFormData(paramMap);
		return postParam;
	}
	
	/**
	 * Each path below ends in one callback call. A non-200 status is forwarded as received; a
	 * readable 200 is reported as 200 after the token is stored; a parse or setup failure is
	 * reported as HTTP_INTERNAL_ERROR.
	 */
	public void requestNewAccessToken(final HttpRequestExecutor.RequestCallback callback) {		
		
		String tokenUrl = ApiAddresses.getFullRestApiSSLAddress(ApiAddresses.ApiEndpoint.OAUTH);
		String tokenParam = buildTokenRequestBody();
		
		try {
			
			HttpsURLConnection connection = ConnectionFactory.createConnectionForOAuth(tokenUrl);

			HttpRequestExecutor executor = new HttpRequestExecutor();
			// The OAuth endpoint is called with setIgoreBodyCrypto(true), whereas
			// requestUpdateAccessToken passes false for its endpoint.
			executor.setIgoreBodyCrypto(true);
			executor.request(connection, tokenParam, new HttpRequestExecutor.RequestCallback() {
				@Override
				public void onRequestResult(int httpStatus, String resultMessage, Exception exception) {

					if (HttpURLConnection.HTTP_OK != httpStatus) {
						MocaaLog.logError(TAG, "NewAccessToken HttpStatus :" + httpStatus);
						callback.onRequestResult(httpStatus, resultMessage, exception);
						return;
					}
					
					try {
												
						// getString and getLong throw when access_token, refresh_token or
						// expires_in is missing, so a 200 lacking any of them is reported as
						// HTTP_INTERNAL_ERROR and nothing is stored.
						JSONObject jsonObject = new JSONObject(resultMessage);
						String newAccessToken = jsonObject.getString("access_token");
						String refreshToken = jsonObject.getString("refresh_token");
						long expiresIn = jsonObject.getLong("expires_in");
						
						// Stored before the callback runs so the callback can already read the new
						// token through getAccessToken.
						updateTokenData(newAccessToken, refreshToken, expiresIn);
												
						callback.onRequestResult(HttpURLConnection.HTTP_OK, resultMessage, exception);						

					} catch (JSONException e) {
						MocaaLog.logError(TAG, "NewAccessToken jsonException:" + e.getMessage());
						callback.onRequestResult(HttpURLConnection.HTTP_INTERNAL_ERROR, resultMessage, e);
					}
				}
			});
		} catch (Exception e) {
			// Covers failures while opening the connection or starting the request; the exception
			// message is passed as the result message.
			MocaaLog.logError(TAG, "NewAccessToken exception:" + e.getMessage());
			callback.onRequestResult(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage(), e);
		}
	}
	
	//==========================================================================
	// Request Update AccessToken
	//==========================================================================
	
	public void requestUpdateAccessToken(final HttpRequestExecutor.RequestCallback callback) {
		try {
					
			MocaaConfig config = getSdk().getConfig();
			AuthProvider currentAuth = getSdk().getCurrentAuth();
			Integer gameAccountNo = config.getLastLoginGameAccountNo();
			
			// With no current auth provider, or a game account number below 1, nothing is sent and
			// the callback gets HTTP_OK with the text "empty Auth". A caller cannot tell this skip
			// from a server success by status alone.
			if( currentAuth ==null || gameAccountNo < 1 ) {
				callback.onRequestResult(HttpURLConnection.HTTP_OK, "empty Auth", null);
				return;
			}
			
			String partnerUserToken = currentAuth.getToken(activity);
			
			JSONObject paramObject = new JSONObject();
			paramObject.put("game_account_no", gameAccountNo);
			// A null partner token is sent as an empty string, so the key is always present.
			paramObject.put("partner_user_token", StringUtil.nullToEmpty(partnerUserToken));
				
			String updateTokenUrl = ApiAddresses.getFullRestApiSSLAddress(ApiAddresses.ApiEndpoint.UPDATE_TOKEN);				
			String paramString = paramObject.toString();
			
			// Authorized with whatever token the config currently holds, whatever its state; the
			// reply is not parsed and stored token data is not changed here.
			HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(updateTokenUrl, getAccessToken());
			
			HttpRequestExecutor executor = new HttpRequestExecutor();
			executor.setIgoreBodyCrypto(false);
			executor.request(connection, paramString, new HttpRequestExecutor.RequestCallback() {
				@Override
				public void onRequestResult(int httpStatus,String resultMessage, Exception exception) {					
					MocaaLog.logDebug(TAG, "UpdateAccessToken HttpStatus :" + httpStatus);
					
					callback.onRequestResult(httpStatus, resultMessage, exception);
				}
			});							
		} catch (Exception e) {
			MocaaLog.logError(TAG, "UpdateAccessToken exception:" + e.getMessage());
			callback.onRequestResult(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage(), e);
		}
	}
	
	//==========================================================================
	// Utils
	//==========================================================================
	
	public void expiredAccessToken() {
		// Only the access token is blanked; the refresh token and expiry stay in the config. The
		// next refreshTokenState sees the empty token and reports Empty before it looks at expiry.
		getSdk().getConfig().setAccessToken("");
	}
	
	private void refreshTokenState() {

		MocaaConfig config = getSdk().getConfig();
		String token = config.getAccessToken();
		long expire_at = config.getExpireAt();

		// Emptiness is checked first, so a blank token is Empty even when its stored expiry is
		// still in the future.
		if( TextUtils.isEmpty(token) ) tokenState = TokenState.Empty;
		else if( UrlQueryBuilder.isExpired(expire_at) ) tokenState = TokenState.Expired;
		else tokenState = TokenState.Valid;
	}
	
	public String getAccessToken() {
		return getSdk().getConfig().getAccessToken();
	}

	/**
	 * Re-reads the config on every call, so a token whose expiry passes between calls turns from
	 * true to false with no other call.
	 */
	public boolean isValidAccessToken() {
		refreshTokenState();
		return tokenState==TokenState.Valid;
	}
	
	public void updateTokenData(String access_token, String refresh_token, long expires_in_seconds) {
		MocaaConfig config = getSdk().getConfig();
		// The absolute expiry comes from UrlQueryBuilder.calcExpireAtTime applied to the server's
		// lifetime in seconds; tokenState is not recomputed here.
		long expire_at = UrlQueryBuilder.calcExpireAtTime(expires_in_seconds);
		
		config.setAccessToken(access_token);
		config.setRefreshToken(refresh_token);
		config.setExpireAt(expire_at);
	}
}
