/*
 * Sends a logout request for one game account and, once the server confirms it, signs the matching
 * local auth providers out before reporting to the listener. The request callback stores the HTTP
 * code, body and exception in fields that onRequestComplete later turns into a result. A 401
 * instead marks the access token expired and puts the task back in STATUS_NEED_ACCESSTOKEN.
 * Without multi-auth only the current provider logs out; with multi-auth either every listed
 * provider logs out in turn through logoutChain, or only the provider given to the constructor
 * does.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

class LogoutApiTask extends ApiRequestBase {

    private Activity activity;
    private int gameAccountNo;
    /**
     * httpCode, responseBody and httpException are written by the request callback only for
     * non-401 responses, and are read in onRequestComplete.
     */
    private int httpCode;
    private String responseBody;
    private Exception httpException;
    private MocaaListener.ApiListener listener;
    /**
     * Null from the three-argument constructor, which makes a multi-auth logout sign out every
     * listed provider instead of one.
     */
    private AuthProvider authProvider;

    public LogoutApiTask(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.gameAccountNo = gameAccountNo;
    }

    /**
     * The given provider limits a multi-auth logout to itself; when multi-auth is off it is not
     * used.
     */
    public LogoutApiTask(Activity activity, int gameAccountNo, AuthProvider authProvider, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.gameAccountNo = gameAccountNo;
        this.authProvider = authProvider;
    }


    @Override
    protected void requestAccessToken() {
        try {
            setStatus(ApiRequestBase.RequestStatus.STATUS_NEED_ACCESSTOKEN);
        } catch (Exception exception) {
            if (this.listener != null)
                this.listener.onResult(MocaaApiResult.resultFromError(100103, exception));
        }
    }

    @Override
    protected void executeApiCall() {
        try {
            String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.LOGOUT);
            String restRequest = buildLogoutBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(url, getAuthManager().getAccessToken());
            HttpRequestExecutor executor = new HttpRequestExecutor();
            executor.request(connection, restRequest, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception e) {
                    // A 401 never reaches the listener. The token is marked through
                    // expiredAccessToken before the status goes back, and the response fields keep
                    // their earlier values.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        // The fields are written before the status change, so they already hold
                        // this response when the status moves to STATUS_CALLBACK.
                        LogoutApiTask.this.httpCode = responseCode;
                        LogoutApiTask.this.responseBody = responseBody;
                        LogoutApiTask.this.httpException = e;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception exception) {
            // Errors while building the URL, body or connection are reported as 100103 and leave
            // the status unchanged.
            if (this.listener != null)
                this.listener.onResult(MocaaApiResult.resultFromError(100103, exception));
        }
    }

    /**
     * Builds a JSON object with game_account_no and an empty-string params: account 42 gives
     * game_account_no 42 and params "".
     */
    private String buildLogoutBody() throws JSONException {

        String params = "";
        JSONObject json = new JSONObject();
        json.put("game_account_no", this.gameAccountNo);
        json.put("params", params);

        return json.toString();
    }

    @Override
    protected void onRequestComplete() {
        final MocaaSDKImp sdk = MocaaSDK.getSdk();
        final MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(httpCode, responseBody, httpException);
        // Both the result code and the server return code must equal 1. Anything else skips all
        // provider logout and goes straight to the listener call at the end.
        if (apiResult.getResultCode() == 1 && 1 == apiResult.getServerReturnCode()) {
            // 로그아웃에 활용한 인증 모듈.
            final AuthProvider currentAuth = sdk.getCurrentAuth();
            // With no current provider there is nothing to sign out locally, so the server result
            // is passed on unchanged.
            if (currentAuth == null) {
                if (this.listener != null)
                    this.listener.onResult(apiResult);
                return;
            }

            // 멀티 로그인이 허용되지 않은 상태.
            if (!sdk.getConfig().getAllowMultiAuth()) {
                // The listener is called only after the provider's own logout. That provider's
                // result is only logged, so a failed local logout still reports the server's
                // success.
                currentAuth.logout(this.activity, new MocaaListener.LogoutResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult mocaaLogoutResult) {
                        MocaaLog.logDebug(MocaaLog.MocaaModule.MocaaAuth.toString(), "logout resultcode :" + mocaaLogoutResult.getAuthResultCode());
                        sdk.resetLogin();
                        if (LogoutApiTask.this.listener != null)
                            LogoutApiTask.this.listener.onResult(apiResult);

                    }
                });
                return;
            }

            // Read once here; the single-provider branch removes an entry from this same vector
            // and writes it back to the config.
            final Vector<AuthProvider> multiLogin = sdk.getConfig().getMultiLogin(this.activity);

            // 멀티 로그인 목록이 비어 있는 경우
            if (multiLogin.size() < 1) {
                // The server logout has already succeeded at this point, yet the listener gets
                // error 100206 instead of apiResult.
                if (this.listener != null)
                    this.listener.onResult(MocaaApiResult.resultFromErrorCode(100206));
                return;
            }

            // With no provider given, every listed provider logs out one after another. Only then
            // are the list, the login state and the overlay auth cleared together.
            if (this.authProvider == null) {
                logoutChain(this.activity, multiLogin, 0, new MocaaListener.LogoutResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult mocaaLogoutResult) {
                        sdk.getConfig().clearMultiLogin();
                        sdk.resetLogin();
                        sdk.setOverlayAuth(null);
                        if (LogoutApiTask.this.listener != null)
                            LogoutApiTask.this.listener.onResult(apiResult);
                    }
                });
            } else {
                authProvider.logout(this.activity, new MocaaListener.LogoutResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult mocaaLogoutResult) {
                        // i is a position in a freshly read getMultiLogin list, and that same
                        // position is removed from multiLogin. Only the first provider with a
                        // matching auth type is removed, and if none matches, both the list and
                        // the config stay as they were.
                        int i = 0;
                        for (AuthProvider authProvider : sdk.getConfig().getMultiLogin(activity)) {
                            if (authProvider.getAuthType() == LogoutApiTask.this.authProvider.getAuthType()) {
                                multiLogin.remove(i);
                                sdk.getConfig().setMultiLogin(multiLogin);
                                break;
                            }
                            ++i;
                        }

                        // is_remain_auth tells the caller whether any provider is still signed in.
                        // Removing B from [A, B] leaves [A], so A becomes current and the flag is
                        // true; removing the only provider resets login and sets the flag to
                        // false.
                        if (multiLogin.size() < 1) {
                            sdk.resetLogin();
                            sdk.setOverlayAuth(null);
                            try {
                                // The response is changed and set back. A JSONException from put
                                // leaves it without the flag, but the listener is still called.
                                JSONObject original = apiResult.getResponse();
                                original.put("is_remain_auth", false);
                                apiResult.setResponse(original);
                            } catch (JSONException e) {
                                //ignore
                            }
                            if (LogoutApiTask.this.listener != null)
                                LogoutApiTask.this.listener.onResult(apiResult);

                        } else {
                            AuthProvider authProvider = multiLogin.get(multiLogin.size() - 1);
                            // 남은 Provider의 끝 것을 현재 Current로  설정한다.
                            sdk.setCurrentAuth(authProvider);
                            sdk.getConfig().setLastLoginAuthType(authProvider.getAuthType());
                            try {
                                JSONObject original = apiResult.getResponse();
                                original.put("is_remain_auth", true);
                                apiResult.setResponse(original);
                            } catch (JSONException e) {
                                //ignore
                            }
                            if (LogoutApiTask.this.listener != null)
                                LogoutApiTask.this.listener.onResult(apiResult);
                        }
                    }
                });
            }
            // Every success path returns before this point, so the call below handles only
            // non-success results.
            return;
        }
        if (this.listener != null) {
            this.listener.onResult(apiResult);
        }
    }

    /**
     * Reports the raw HTTP outcome without touching any auth provider or the SDK login state.
     */
    @Override
    protected void onRequestError(int responseCode, String responseBody, Exception exception) {
        if (this.listener != null) {
            this.listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseBody, exception));
        }
    }

    /**
     * Logs out authProviders[index] and, from that logout's callback, recurses with index + 1, so
     * the logouts run strictly in order. For [A, B] it logs out A, then B, and at index 2 reports
     * success. Each provider's own result is ignored, so one failure does not stop the chain, and
     * an empty vector succeeds at once.
     */
    private void logoutChain(final Activity activity, final Vector<AuthProvider> authProviders, int index, final MocaaListener.LogoutResultListener listener) {

        if (index > authProviders.size() - 1) {
            listener.onResult(MocaaAuthResult.resultFromSuccess());
            return;
        }

        // Copied into a final local because the anonymous callback cannot read the non-final
        // parameter index.
        final int currentIndex = index;

        AuthProvider currentAuth = authProviders.get(index);

        currentAuth.logout(this.activity, new MocaaListener.LogoutResultListener() {
            @Override
            public void onResult(MocaaAuthResult mocaaLogoutResult) {
                logoutChain(activity, authProviders, currentIndex + 1, listener);
            }
        });
    }
}
