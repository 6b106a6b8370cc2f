/*
 * Runs the login as a chain of callbacks held together by the request status. requestAccessToken
 * sets STATUS_NEED_ACCESSTOKEN once the provider login and the agreement check pass.
 * executeApiCall posts the LOGIN body and stores the reply under STATUS_CALLBACK, and
 * onRequestComplete nests the region, block and refund checks. Failures after the provider login
 * all funnel into onLoginFailed, which logs out, releases the pending auth, drops any region URLs
 * it applied and reports an empty user id and email. Success reaches the listener only from inside
 * the refund check.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.webview.BlockPopup;
import com.welbelor.mocaa.webview.RefundPurchaseFlow;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with provider: the provider's own login and the agreement check first, then the login
 * API. Its result goes through the service-region, block and refund checks; the login state is
 * stored once the account passed the region and block checks. Any failure after the provider
 * login logs the provider out again.
 */
class LoginRequest extends ApiRequestBase {
    private Activity activity;
    private AuthProvider provider;
    private MocaaListener.LoginApiListener listener;

    /**
     * Reply status code, body and exception, stored by the executeApiCall callback for
     * onRequestComplete.
     */
    private int resultCode;
    private String responseBody;
    private Exception resultException;
    /**
     * Set only after updateUrls replaced the live URLs, so onLoginFailed calls clearUrls only when
     * there is something to restore.
     */
    private boolean regionUrlsApplied = false;

    public LoginRequest(Activity activity, AuthProvider provider, MocaaListener.LoginApiListener listener) {
        this.activity = activity;
        this.provider = provider;
        this.listener = listener;
    }

    /**
     * Builds {partner_code, partner_user_id, partner_user_token, params: {email, revoke_criteria,
     * revoke_auth_code}}; null provider values become empty strings.
     */
    private JSONObject buildLoginParams() throws JSONException {
        JSONObject paramObject = new JSONObject();
        paramObject.put("email", StringUtil.nullToEmpty(provider.getEmail()));
        paramObject.put("revoke_criteria", StringUtil.nullToEmpty(provider.getRevokeCriteria()));
        paramObject.put("revoke_auth_code", "");

        JSONObject root = new JSONObject();
        root.put("partner_code", StringUtil.nullToEmpty(provider.getPartnerCode()));
        root.put("partner_user_id", StringUtil.nullToEmpty(provider.getUserId()));
        // The provider's token is read again each time a body is built; it is not cached in this
        // request.
        root.put("partner_user_token", StringUtil.nullToEmpty(provider.getToken(activity)));
        root.put("params", paramObject);
        return root;
    }

    @Override
    protected void requestAccessToken() {
        try {
            provider.login(activity, new MocaaListener.LoginResultListener() {
                @Override
                public void onResult(MocaaAuthResult loginAuthResult, String userId, String email, String displayName) {
                    // Any code but 1 ends here: the pending auth is released and the provider's
                    // own code and error go to the listener, without the logout that onLoginFailed
                    // does.
                    if (loginAuthResult.getAuthResultCode() != 1) {
                        MocaaSDK.getSdk().releasePendingAuth();
                        listener.onResult(MocaaApiResult.resultFromError(loginAuthResult.getAuthResultCode(), loginAuthResult.getErrorObject()), null, null);
                        return;
                    }
                    // Shows the agreement page when the server has no account for this user yet.
                    new AgreementChecker().check(activity, provider.getPartnerCode(), provider.getUserId(), provider.getToken(activity),
                            agreementResult -> {
                                if (agreementResult.getResultCode() == 1) {
                                    setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                                } else {
                                    onLoginFailed(agreementResult);
                                }
                            });
                }
            });
        } catch (Exception e) {
            // A throw while starting the provider login reports 100103 without a logout.
            MocaaSDK.getSdk().releasePendingAuth();
            listener.onResult(MocaaApiResult.resultFromError(100103, e), null, null);
        }
    }

    @Override
    protected void executeApiCall() {
        try {
            String apiAddress = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.LOGIN);
            String bodyString = buildLoginParams().toString();
            String authToken = getAuthManager().getAccessToken();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiAddress, authToken);

            new HttpRequestExecutor().request(connection, bodyString, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String body, Exception e) {
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        resultCode = responseCode;
                        resultException = e;
                        responseBody = body;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Unlike requestAccessToken's catch, this 100103 goes through onLoginFailed, so the
            // provider is logged out too.
            onLoginFailed(MocaaApiResult.resultFromError(100103, e));
        }
    }

    @Override
    protected void onRequestComplete() {
        final MocaaApiResult result = MocaaApiResult.resultFromHttpResult(resultCode, responseBody, resultException);
        final MocaaSDKImp sdk = MocaaSDK.getSdk();

        // Without a JSON reply there is no block_info or terms_country to check.
        if (!result.isSuccess()) {
            onLoginFailed(result);
            return;
        }

        // The login result and the config's region-group flag go to the region request, and its
        // callback runs the rest of the login.
        RequestFactory.makeServiceRegionGroupRequest(activity, result, sdk.getConfig().isServiceRegionGroup(), regionResult -> {
            // The call must succeed and the server return code must be 1; if either fails, the
            // provider is logged out.
            if (!regionResult.isSuccess() || regionResult.getServerReturnCode() != 1) {
                onLoginFailed(regionResult);
                return;
            }
            // Only a real service-region reply carries URLs. They replace the live set (logout
            // restores the base set), so the block and refund pages below are the region's.
            if (regionResult.getResponse().has("url")) {
                sdk.updateUrls(regionResult.getResponse(), true);
                regionUrlsApplied = true;
            }

            // The block check reads the message URL after any region update above, and judges the
            // original login result.
            BlockPopup.check(activity, sdk.getBlockMessageUrl(), result, blockResult -> {
                if (!blockResult.isSuccess() || blockResult.getServerReturnCode() != 1) {
                    onLoginFailed(blockResult);
                    return;
                }
                // Login state is stored before the refund check, so a refund failure still leaves
                // the user logged in.
                onLoginSucceeded(blockResult);

                // Refund purchases need the game account stored above.
                final String userId = provider.getUserId();
                // userId and email are captured before the refund page opens, and the listener
                // gets them even if the refund check fails.
                final String email = sdk.getConfig().getIncludeUserPrivacy() ? provider.getEmail() : "";
                RefundPurchaseFlow.check(activity, sdk.getRefundPurchaseUrl(), blockResult,
                        refundResult -> listener.onResult(refundResult, userId, email));
            });
        }).request();
    }

    private void onLoginSucceeded(MocaaApiResult result) {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        MocaaConfig config = sdk.getConfig();
        JSONObject response = result.getResponse();
        // optInt gives 0 when the reply has no game_account_no, and that 0 is stored as the
        // account.
        int gameAccountNo = response.optInt("game_account_no");

        // Without user privacy, email and display name are written as empty strings; the user id
        // is always included.
        boolean includeUserPrivacy = config.getIncludeUserPrivacy();
        try {
            JSONObject thirdPartyUserInfo = new JSONObject();
            thirdPartyUserInfo.put("user_id", provider.getUserId());
            thirdPartyUserInfo.put("email", includeUserPrivacy ? provider.getEmail() : "");
            thirdPartyUserInfo.put("display_name", includeUserPrivacy ? provider.getDisplayName() : "");
            response.put("thirdparty_user_info", thirdPartyUserInfo);
        } catch (JSONException ignored) {
        }

        // promotePendingAuth works only once a current auth is set.
        sdk.setCurrentAuth(provider);
        sdk.promotePendingAuth();
        sdk.setGameAccountNo(gameAccountNo);
        sdk.setAccountKey(response.optString("pin_id"));

        config.setLastLoginAuthType(provider.getAuthType());
        config.setLastLoginGameAccountNo(gameAccountNo);
        config.setWasLogin(true);
        if (config.getAllowMultiAuth()) {
            config.addMultiLogin(provider);
        }

        // Reports the login to AMS with the device session id and the access token in use now.
        sdk.notifyAmsLogin(MocaaDevice.getSessionId(), getAuthManager().getAccessToken());
    }

    private void onLoginFailed(final MocaaApiResult result) {
        final MocaaSDKImp sdk = MocaaSDK.getSdk();
        // The logout's own result is ignored; the failure is reported whatever it returns.
        provider.logout(activity, new MocaaListener.LogoutResultListener() {
            @Override
            public void onResult(MocaaAuthResult mocaaAuthResult) {
                sdk.releasePendingAuth();
                if (regionUrlsApplied) {
                    sdk.clearUrls();
                }
                // User id and email are empty strings on every failure path through here.
                listener.onResult(result, "", "");
            }
        });
    }

    @Override
    protected void onRequestError(int responseCode, String body, Exception e) {
        // Raw HTTP errors become a result the same way a reply does, then take the normal failure
        // path.
        onLoginFailed(MocaaApiResult.resultFromHttpResult(responseCode, body, e));
    }
}
