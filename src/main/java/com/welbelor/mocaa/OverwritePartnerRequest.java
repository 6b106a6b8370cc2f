/*
 * Replaces the partner binding of the game account with the target provider's through the
 * overwrite-partner REST call. requestAccessToken runs no login, so the target's token and user id
 * are read as they stand when executeApiCall builds the body. A response other than 401 is stored
 * and handled by onRequestComplete. On success it saves the returned game account number and pin
 * id and adds the target as a multi-login; on failure it asks the target to log out and reports
 * right away.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class OverwritePartnerRequest extends ApiRequestBase {
    private Activity activity;
    /**
     * Used without a null check outside onRequestError.
     */
    private MocaaListener.ApiListener listener;

    private AuthProvider sourceProvider;
    private AuthProvider targetProvider;

    private int resultCode;
    private String responseBody;
    private Exception resultException;

    public OverwritePartnerRequest(Activity activity, AuthProvider sourceProvider, AuthProvider targetProvider, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.sourceProvider = sourceProvider;
        this.targetProvider = targetProvider;
        this.listener = listener;
    }

    private JSONObject buildOverwritePartnerParams() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();

        String partnerCode = sourceProvider.getPartnerCode();
        String partnerUserId = sourceProvider.getUserId();
        String overwritePartnerCode = targetProvider.getPartnerCode();
        String overwritePartnerUserId = targetProvider.getUserId();
        String overwritePartnerUserToken = targetProvider.getToken(activity);
        String revokeCriteria = targetProvider.getRevokeCriteria();
        // game_account_no is sent as a string, so account number 42 goes out as "42". nullToEmpty
        // has no effect here because String.valueOf never returns null.
        String gameAccountNo = String.valueOf(sdk.getGameAccountNo());
        String email = targetProvider.getEmail();


        JSONObject paramObject = new JSONObject();
        paramObject.put("email", StringUtil.nullToEmpty(email));
        paramObject.put("revoke_criteria", StringUtil.nullToEmpty(revokeCriteria));
        paramObject.put("revoke_auth_code", "");

        JSONObject root = new JSONObject();
        root.put("partner_code", StringUtil.nullToEmpty(partnerCode));
        root.put("partner_user_id", StringUtil.nullToEmpty(partnerUserId));
        root.put("overwrite_partner_code", StringUtil.nullToEmpty(overwritePartnerCode));
        root.put("overwrite_partner_user_id", StringUtil.nullToEmpty(overwritePartnerUserId));
        root.put("overwrite_partner_user_token", StringUtil.nullToEmpty(overwritePartnerUserToken));
        root.put("game_account_no", StringUtil.nullToEmpty(gameAccountNo));
        root.put("params", paramObject);

        return root;
    }

    @Override
    protected void onRequestError(int responseCode, String body, Exception e) {
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, body, e));
        }
    }

    @Override
    protected void onRequestComplete() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(resultCode, responseBody, resultException);
        final MocaaSDKImp sdk = MocaaSDK.getSdk();

        if ((result.getResultCode() == 1) && (result.getServerReturnCode() == 1)) {
            // optInt gives 0 when the key is missing or not a number, and that 0 is still saved to
            // both the config and the SDK. Example: {"game_account_no": 42, "pin_id": ""} stores
            // 42 and leaves the account key unchanged, because an empty pin_id skips
            // setAccountKey.
            int newGameAccountNo = result.getResponse().optInt("game_account_no");
            String loginPinId = result.getResponse().optString("pin_id");
            sdk.getConfig().setLastLoginAuthType(targetProvider.getAuthType());
            sdk.getConfig().setLastLoginGameAccountNo(newGameAccountNo);
            sdk.setGameAccountNo(newGameAccountNo);
            if ( !TextUtils.isEmpty(loginPinId)) {
                sdk.setAccountKey(loginPinId);
            }

            sdk.getConfig().addMultiLogin(targetProvider);
            listener.onResult(result);
        } else {
            // The logout callback does nothing, and the listener is called without waiting for it,
            // so the listener may run before the logout finishes.
            targetProvider.logout(activity, new MocaaListener.LogoutResultListener() {
                @Override
                public void onResult(MocaaAuthResult mocaaAuthResult) {
                }
            });

            listener.onResult(result);
        }
    }

    @Override
    protected void requestAccessToken() {
        // Goes straight to the access-token step; no provider login runs for this request.
        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
    }

    @Override
    protected void executeApiCall() {
        String apiAddress;
        String authToken;

        try {
            // API 콜에 필요한 URL 을 생성한다.
            apiAddress = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.OVERWRITE_PARTNER);

            // 파트너 덮어쓰기 파라미터를 조립한다.
            String bodyString = buildOverwritePartnerParams().toString();

            // Access Token 을 얻어온다.
            authToken = getAuthManager().getAccessToken();

            // http 요청을 위한 HttpURLConnection 을 생성한다.
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiAddress, authToken);

            HttpRequestExecutor executor = new HttpRequestExecutor();
            executor.request(connection, bodyString, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String body, Exception e) {
                    // On 401 the token is marked expired and a new one is requested; the result
                    // fields keep their earlier values.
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
            // Errors while building the URL, body, token or connection are reported with code
            // 100103.
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
    }
}
