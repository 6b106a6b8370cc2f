/*
 * Links a second login account (targetAccount) to the account already signed in (account) through
 * one REST call, and reports the outcome to an ApiListener. executeApiCall builds a JSON body from
 * both accounts and the SDK's game account number, sends it with the current access token, and
 * stores the reply in fields. A 401 instead expires the token and sets STATUS_NEED_ACCESSTOKEN.
 * requestAccessToken logs the target account in again. onRequestComplete turns the stored reply
 * into a result and, by server return code, saves load data on the target, registers it as a
 * multi-login, or logs out or disconnects it.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/* package */ class AddPartnerTask extends ApiRequestBase {

    private Activity activity;
    private AuthProvider account;
    private AuthProvider targetAccount;
    private MocaaListener.ApiListener listener;

    /**
     * Written by the request callback for any status other than 401 and read later by
     * onRequestComplete; a 401 leaves them unchanged.
     */
    private int responseCode;
    private String responseBody;
    private Exception error;

    public AddPartnerTask(Activity activity, AuthProvider account, AuthProvider targetAccount, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.account = account;
        this.targetAccount = targetAccount;
        this.listener = listener;
    }

    /**
     * Every string goes through nullToEmpty, so a missing value is sent as "" rather than dropped,
     * giving
     * {"partner_code":..,"partner_user_id":..,"add_partner_code":..,"add_partner_user_id":..,"add_partner_user_token":..,"game_account_no":..,"params":{"email":..,"revoke_criteria":..,"revoke_auth_code":""}}.
     */
    private JSONObject buildRequestBody() throws JSONException{
        MocaaSDKImp sdkImp = MocaaSDK.getSdk();
        sdkImp.getConfig();


        String partnerCode = account.getPartnerCode();
        String partnerUserId = account.getUserId();

        // The target account supplies its token, email and revoke criteria as well as its code and
        // id, while the current account sends only code and id.
        String addPartnerCode = targetAccount.getPartnerCode();
        String addPartnerUserId = targetAccount.getUserId();
        String addPartnerUserToken = targetAccount.getToken(activity);
        String criteria = targetAccount.getRevokeCriteria();
        String gameAccountNo = String.valueOf(sdkImp.getGameAccountNo());

        String email = targetAccount.getEmail();

        JSONObject params = new JSONObject();
        params.put("email", StringUtil.nullToEmpty(email));
        params.put("revoke_criteria", StringUtil.nullToEmpty(criteria));
        params.put("revoke_auth_code", "");

        JSONObject obj = new JSONObject();
        obj.put("partner_code", StringUtil.nullToEmpty(partnerCode));
        obj.put("partner_user_id", StringUtil.nullToEmpty(partnerUserId));
        obj.put("add_partner_code", StringUtil.nullToEmpty(addPartnerCode));
        obj.put("add_partner_user_id", StringUtil.nullToEmpty(addPartnerUserId));
        obj.put("add_partner_user_token", StringUtil.nullToEmpty(addPartnerUserToken));
        obj.put("game_account_no", StringUtil.nullToEmpty(gameAccountNo));
        obj.put("params", params);

        return obj;
    }

    @Override
    protected void executeApiCall() {
        try {
            String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.ADD_PARTNER);
            String body = buildRequestBody().toString();
            // An exception while building the URL, body, token or connection lands in the catch
            // below and is reported with code 100103, and no request is sent.
            String accessToken = getAuthManager().getAccessToken();

            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, accessToken);
            new HttpRequestExecutor().request(conn, body, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception error) {
                    // A 401 marks the stored access token expired and asks for a new one instead
                    // of completing.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        AddPartnerTask.this.responseCode = responseCode;
                        AddPartnerTask.this.error = error;
                        AddPartnerTask.this.responseBody = responseBody;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });

        } catch (Exception e) {
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
    }

    @Override
    protected void requestAccessToken() {
        try {
            // Logging the target account in again is how this task answers a token request: auth
            // code 1 sets STATUS_NEED_ACCESSTOKEN again, and any other code reports the login
            // error to the listener.
            targetAccount.login(activity, new MocaaListener.LoginResultListener() {
                @Override
                public void onResult(MocaaAuthResult result, String userId, String email, String displayName) {
                    if (result.getAuthResultCode() == 1) {
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        listener.onResult(MocaaApiResult.resultFromError(result.getAuthResultCode(), result.getErrorObject()));
                    }
                }
            });
        }
        catch (Exception e) {
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
    }

    @Override
    protected void onRequestComplete() {
        MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(responseCode, responseBody, error);
        MocaaSDKImp sdkImp = MocaaSDK.getSdk();
        
        // Only when the converted result code is 1 is the server's own return code examined; every
        // branch still passes apiResult to the listener.
        if (apiResult.getResultCode() == 1) {

            int responseCode = apiResult.getServerReturnCode();
            switch (responseCode) {
                case MocaaError.MULTI_LOGIN_AVAILABLE_LOAD:
                    // For the load case the response's game_account_no and pin_id are kept on the
                    // target account; optInt and optString give 0 and "" when a field is absent.
                    int gameAccountNo = apiResult.getResponse().optInt("game_account_no");
                    targetAccount.setLoadAccountNo(gameAccountNo);
                    String pinId = apiResult.getResponse().optString("pin_id");
                    targetAccount.setLoadPinId(pinId);
                    listener.onResult(apiResult);
                    break;
                case MocaaError.MULTI_LOGIN_AVAILABLE_MERGE:
                    listener.onResult(apiResult);
                    break;
                case 1:
                    // When the signed-in account is a guest, the existing multi-login list is
                    // cleared before the target is added.
                    if (account.getAuthType() == LoginProviderType.GUEST) {
                        sdkImp.getConfig().clearMultiLogin();
                    }
                    sdkImp.getConfig().addMultiLogin(targetAccount);
                    sdkImp.promotePendingAuth();
                    listener.onResult(apiResult);
                    break;
                default:
                    // Any other server return code undoes the target login; the logout callback is
                    // empty, so its outcome does not change what the listener receives.
                    targetAccount.logout(activity, new MocaaListener.LogoutResultListener() {
                        @Override
                        public void onResult(MocaaAuthResult result) {
                        }
                    });
                    listener.onResult(apiResult);
                    break;
            }
        } else {
            // When the result code is not 1 the target is disconnected, again ignoring that
            // outcome, and the failed result is reported.
            targetAccount.disconnect(activity, new MocaaListener.DisconnectResultListener() {
                @Override
                public void onResult(MocaaAuthResult result) {
                }
            });
            listener.onResult(apiResult);
        }
    }

    @Override
    protected void onRequestError(int responseCode, String responseBody, Exception error) {
        if (this.listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseBody, error));
        }
    }

}
