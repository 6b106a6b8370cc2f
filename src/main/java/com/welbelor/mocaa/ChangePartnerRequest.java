/*
 * Moves the game account from the current login provider to another one through the change-partner
 * REST call. requestAccessToken first logs in with the target provider and, on success, sets the
 * status that asks for an access token. executeApiCall then posts a body built from both providers
 * and stores the HTTP outcome in three fields. onRequestComplete turns those fields into a result:
 * on success it adds the target's user info to the response, records the new pin id and auth type,
 * and disconnects the source provider before reporting. Otherwise it logs the target out and
 * releases the pending auth before reporting.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ChangePartnerRequest extends ApiRequestBase {
    private Activity activity;
    /**
     * Called without a null check everywhere except onRequestError, so callers must pass a
     * listener.
     */
    private MocaaListener.LoginApiListener listener;
    private AuthProvider sourceProvider;
    private AuthProvider targetProvider;

    /**
     * Filled by the executeApiCall callback just before it sets STATUS_CALLBACK; onRequestComplete
     * reads them.
     */
    private int resultCode;
    private String responseBody;
    private Exception resultException;

    public ChangePartnerRequest(Activity activity, AuthProvider sourceProvider, AuthProvider targetProvider, MocaaListener.LoginApiListener listener) {
        this.activity = activity;
        this.sourceProvider = sourceProvider;
        this.targetProvider = targetProvider;
        this.listener = listener;
    }

    /**
     * The source provider supplies the current partner code and user id. The target supplies the
     * new token, code and user id, plus params.email and params.revoke_criteria. Every string goes
     * through nullToEmpty, so a missing value is sent as "" rather than left out.
     */
    private JSONObject buildChangePartnerParams() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();

        String partnerCode = sourceProvider.getPartnerCode();
        String partnerUserId = sourceProvider.getUserId();
        String newPartnerUserToken = targetProvider.getToken(activity);
        String newPartnerCode = targetProvider.getPartnerCode();
        String newPartnerUserId = targetProvider.getUserId();
        String revokeCriteria = targetProvider.getRevokeCriteria();
        String email = targetProvider.getEmail();

        JSONObject paramObject = new JSONObject();
        paramObject.put("email", StringUtil.nullToEmpty(email));
        paramObject.put("revoke_criteria", StringUtil.nullToEmpty(revokeCriteria));
        paramObject.put("revoke_auth_code", "");

        JSONObject root = new JSONObject();
        root.put("partner_code", StringUtil.nullToEmpty(partnerCode));
        root.put("partner_user_id", StringUtil.nullToEmpty(partnerUserId));
        root.put("new_partner_user_token", StringUtil.nullToEmpty(newPartnerUserToken));
        root.put("new_partner_code", StringUtil.nullToEmpty(newPartnerCode));
        root.put("new_partner_user_id", StringUtil.nullToEmpty(newPartnerUserId));
        root.put("game_account_no", sdk.getGameAccountNo());
        root.put("params", paramObject);

        return root;
    }

    @Override
    protected void onRequestError(int responseCode, String body, Exception e) {
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, body, e),null,null);
        }
    }

    @Override
    protected void onRequestComplete() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(resultCode, responseBody, resultException);
        final MocaaSDKImp sdk = MocaaSDK.getSdk();

        // Both the HTTP-level result code and the server return code must be 1; any other pair
        // takes the logout branch.
        if ((result.getResultCode() == 1) && (result.getServerReturnCode() == 1)) {
            boolean includeUserPrivacy = sdk.getConfig().getIncludeUserPrivacy();
            
            String userId = targetProvider.getUserId();
            // With includeUserPrivacy false the response gets {"user_id": id, "email": "",
            // "display_name": ""}, so the user id is always passed on but email and name are not.
            String email = includeUserPrivacy ? targetProvider.getEmail() : "";
            String displayName = includeUserPrivacy ? targetProvider.getDisplayName() : "";

            // 넘어온 결과에 3rd party 정보 포함.
            try {
                JSONObject responseJSONObject = result.getResponse();
                JSONObject thirdPartyUserInfo = new JSONObject();
                thirdPartyUserInfo.put("user_id", userId);
                thirdPartyUserInfo.put("email", email);
                thirdPartyUserInfo.put("display_name", displayName);
                responseJSONObject.put("thirdparty_user_info", thirdPartyUserInfo);
                result.setResponse(responseJSONObject);
            } catch (JSONException ignored) {
            }

            // LOGIN 성공시 PIN_ID 를 설정한다.
            sdk.setAccountKey(result.getResponse().optString("pin_id"));
            sdk.getConfig().setLastLoginAuthType(targetProvider.getAuthType());


            // The listener hears of success only after the source provider's disconnect calls
            // back, and the result that disconnect reports is not checked. promotePendingAuth runs
            // before the listener.
            sourceProvider.disconnect(activity, new MocaaListener.DisconnectResultListener() {
                @Override
                public void onResult(MocaaAuthResult mocaaAuthResult) {
                    sdk.promotePendingAuth();
                    String email = includeUserPrivacy? targetProvider.getEmail() : "";
                    listener.onResult(result, targetProvider.getUserId(), email);
                }
            });
        } else {
            // releasePendingAuth runs in the logout callback, so the listener is told only after
            // the target provider has logged out. The empty strings stand for no user.
            targetProvider.logout(activity, new MocaaListener.LogoutResultListener() {
                @Override
                public void onResult(MocaaAuthResult mocaaAuthResult) {
                    sdk.releasePendingAuth();
                    listener.onResult(result,"","");
                }
            });
        }
    }

    @Override
    protected void  requestAccessToken() {
        try {
            // The target login's result code decides the path: 1 moves the request on to fetching
            // an access token. Any other code goes to the listener with its error object, and the
            // API call is never made.
            targetProvider.login(activity, new MocaaListener.LoginResultListener() {
                @Override
                public void onResult(MocaaAuthResult loginAuthResult, String userId, String email, String displayName) {
                    if (loginAuthResult.getAuthResultCode() == 1) {
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        listener.onResult(MocaaApiResult.resultFromError(loginAuthResult.getAuthResultCode(), loginAuthResult.getErrorObject()), null, null);
                    }
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting the login is reported with code 100103 and that
            // exception.
            listener.onResult(MocaaApiResult.resultFromError(100103, e), null, null);
        }
    }

    @Override
    protected void executeApiCall() {
        String apiAddress;
        String authToken;

        try {
            // API 콜에 필요한 URL 을 생성한다.
            apiAddress = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.CHANGE_PARTNER);

            // 파트너 변경 파라미터를 조립한다.
            String bodyString = buildChangePartnerParams().toString();

            // Access Token 을 얻어온다.
            authToken = getAuthManager().getAccessToken();

            // http 요청을 위한 HttpURLConnection 을 생성한다.
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiAddress, authToken);

            HttpRequestExecutor executor = new HttpRequestExecutor();
            executor.request(connection, bodyString, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String body, Exception e) {
                    // A 401 marks the cached access token expired and asks for a new one instead
                    // of reporting. No result fields are stored in that case.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        // Access Token 만료시 처리.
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
            // Any exception while building the URL, body, token or connection is reported with
            // code 100103, the same code as a failed login start.
            listener.onResult(MocaaApiResult.resultFromError(100103, e), null, null);
        }
    }
}
