/*
 * Drives every API request through one state machine. request() starts at STATUS_PREV_APICALL, and
 * each setStatus() call that changes the state runs dispatchState(), so the steps chain
 * synchronously until an asynchronous HTTP callback resumes them. The path is: ensure a valid
 * access token (fetching and then updating a new one if needed), call the subclass's
 * executeApiCall(), and on STATUS_CALLBACK record the session time and call onRequestComplete().
 * Subclasses override the empty hooks and move the state themselves.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.client.LoginProviderType;

import java.net.HttpURLConnection;

public class ApiRequestBase {
	/* Request State */
	enum RequestStatus {
		STATUS_NONE,
		STATUS_PREV_APICALL,	// prepare apicall. entry point.
		STATUS_NEED_ACCESSTOKEN,// ensure access token
		STATUS_UPDATE_NEW_ACCESSTOKEN,
		STATUS_APICALL,		// execute request
		STATUS_POST_APICALL,// post api call
		STATUS_CALLBACK,	// call callback
	}

	private RequestStatus status;
	/**
	 * Counts successful token fetches for this request; once it exceeds 2, ensureAccessToken()
	 * calls onRetryLimitReached() instead of fetching again.
	 */
	private int authRetryCount;

	protected ApiRequestBase() {
		status = RequestStatus.STATUS_PREV_APICALL;
		authRetryCount = 0;
	}

	private void recordSessionTime() {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		if(sdk != null && sdk.getConfig() != null) {
			sdk.getConfig().setLastSentSessionTime(System.currentTimeMillis());
		}
	}

	protected ApiRequestBase.RequestStatus getStatus() {
		return this.status;
	}

	protected AccessTokenManager getAuthManager() {
		return MocaaSDK.getSdk().getTokenManager();
	}

	/**
	 * Maps a login provider to the auth string the server expects; any provider not listed gives
	 * an empty string.
	 */
	public String changeMAPIAuth(LoginProviderType login_type){
		switch(login_type){
			case WELBELOR :
				return "webzencokr";
			case FACEBOOK :
				return "facebook";
			case NAVER :
				return "naver";
			case GOOGLE :
				return "google";
			case TWITTER :
				return "twitter";
			case GUEST :
				return "guest";
			case WELBELOR_GLOBAL :
				return "webzencom";
			case GOOGLE_PLAY_GAME_SERVICES :
				return "pgs";
			case LINE :
				return "line";
			case WELBELOR_JP :
				return "webzenjp";
			case KAKAO :
				return "kakao";
			case APPLE :
				return "apple";
			case WELBELOR_EMAIL: // email login
				return "webzenemail";
            case WELBELOR_AD:
				return "webzenad";
			default :
				return "";
		}
	}

	protected void onRequestError(int errorCode, String errorReason, Exception ex) {}
	protected void sendCallback() {
		setStatus(RequestStatus.STATUS_CALLBACK);
	}
	protected void requestAccessToken() {
		setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
	}

	/**
	 * A valid token goes straight to STATUS_APICALL. Otherwise a new token is requested; on HTTP
	 * 200 with a valid token, the count increases and the update step runs, and any other reply
	 * goes to onRequestError(). With counts 0, 1 and 2 a fetch is allowed, and at 3 the retry
	 * limit is reached.
	 */
	protected void ensureAccessToken() {
		if (getAuthManager().isValidAccessToken()) {
			setStatus(RequestStatus.STATUS_APICALL);
		} else if (authRetryCount > 2) {
			onRetryLimitReached();
		} else {
			getAuthManager().requestNewAccessToken(new HttpRequestExecutor.RequestCallback() {
				@Override
				public void onRequestResult(int resultCode, String responseBody, Exception ex) {
					if (((HttpURLConnection.HTTP_OK == resultCode) && getAuthManager().isValidAccessToken())) {
						authRetryCount++;
						setStatus(RequestStatus.STATUS_UPDATE_NEW_ACCESSTOKEN);
					} else {
						onRequestError(resultCode, responseBody, ex);
					}
				}
			});
		}
	}

	protected void updateAccessToken() {
		getAuthManager().requestUpdateAccessToken(new HttpRequestExecutor.RequestCallback() {
			@Override
			public void onRequestResult(int resultCode, String responseBody, Exception ex) {
				// Only HTTP 200 moves on to the API call; any other status ends in
				// onRequestError().
				if((HttpURLConnection.HTTP_OK == resultCode)) {
					setStatus(RequestStatus.STATUS_APICALL);
				} else {
					onRequestError(resultCode, responseBody, ex);
				}
			}
		});
	}

	protected void onRequestComplete() {}
	protected void onRetryLimitReached() {}
	protected void executeApiCall() {}

	public void request() {
		dispatchState();
	}

	protected void setStatus(ApiRequestBase.RequestStatus newStatus) {
		// Setting the current state again does nothing. Moving from STATUS_APICALL back to
		// STATUS_NEED_ACCESSTOKEN after a 401 is a real change, so the token check runs again.
		if (newStatus != status) {
			status = newStatus;
			dispatchState();
		}
	}

	protected void dispatchState() {
		ApiRequestBase.RequestStatus status = getStatus();

		switch (status) {
			case STATUS_PREV_APICALL:
				requestAccessToken();
				break;
			case STATUS_NEED_ACCESSTOKEN:
				ensureAccessToken();
				break;
			case STATUS_UPDATE_NEW_ACCESSTOKEN:
				updateAccessToken();
				break;
			case STATUS_APICALL:
				executeApiCall();
				break;
			case STATUS_POST_APICALL:
				sendCallback();
				break;
			case STATUS_CALLBACK:
				recordSessionTime();
				onRequestComplete();
				break;
			default:
				// STATUS_NONE has no case and reaches this throw.
				throw new RuntimeException();
		}
	}
}
