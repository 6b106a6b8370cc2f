/*
 * Moves the session onto a game account that a partner login loaded. requestAccessToken decides
 * first. If that account is already the last logged-in one, or newProvider is missing or points at
 * another account, the task ends at once. A guest current login is left in STATUS_NEED_ACCESSTOKEN
 * for the server call, and any other login switches locally. executeApiCall posts the
 * DISCONNECT_BY_LOAD body and stores the reply for onRequestComplete, which makes the same switch
 * on success. Each switch and each early end promotes or releases the SDK's pending auth before
 * the listener is called.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

class LoadPartnerTask extends ApiRequestBase {
    private Activity        activity;
    /**
     * The account to switch to; it is compared with the config's last logged-in account and with
     * newProvider's load account number before anything changes.
     */
    private int             gameAccountNo;
    /**
     * Only its auth type is read, to choose the guest path. It is dereferenced whenever
     * newProvider matches gameAccountNo and that account is not already the last login.
     */
    private AuthProvider    currentProvider;
    /**
     * The provider whose login loaded the account; it may be null, which ends the task with error
     * 100205.
     */
    private AuthProvider    newProvider;

    private MocaaListener.LoadPartnerListener partnerListener;

    /**
     * Reply status code, body and exception, filled in only by the executeApiCall callback.
     */
    private int responseCode;
    private String responseBody;
    private Exception resultException;


    public LoadPartnerTask(Activity activity, int gameAccountNo, AuthProvider currentProvider, AuthProvider newProvider, MocaaListener.LoadPartnerListener listener) {
        this.activity       = activity;
        this.gameAccountNo  = gameAccountNo;
        this.currentProvider= currentProvider;
        this.newProvider    = newProvider;
        this.partnerListener= listener;
    }

    private String buildRequestBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        AuthProvider provider   = sdk.getCurrentAuth();
        // The body is built from the SDK's current auth and its last logged-in game account, not
        // from this task's fields.
        int recentlyGameAccount = sdk.getConfig().getLastLoginGameAccountNo();
        // With no current auth this throws a NullPointerException, which executeApiCall's catch
        // reports through resultFromException.
        String loadCode         = provider.getPartnerCode();
        String loadAccountId    = provider.getUserId();
        JSONObject requestBody = new JSONObject();

        requestBody.put("game_account_no", recentlyGameAccount);
        requestBody.put("partner_code", loadCode);
        requestBody.put("partner_user_id", loadAccountId);
        // params is sent as an empty string, not as a JSON object.
        requestBody.put("params", "");

        return requestBody.toString();
    }

    @Override
    protected void onRequestComplete() {
        final MocaaSDKImp sdk                  = MocaaSDK.getSdk();
        // Reads the status code, body and exception stored by the executeApiCall callback.
        final MocaaApiResult result            = MocaaApiResult.resultFromHttpResult(responseCode, responseBody, resultException);

        // Both the HTTP-level result code and the server's return code must equal 1 to count as
        // success.
        if (result.getResultCode() == 1 && result.getServerReturnCode() == 1) {
            // The config's last account is written first because requestAccessToken compares
            // against it, so a later load of the same account ends early there with Success.
            sdk.getConfig().setLastLoginGameAccountNo(gameAccountNo);
            sdk.setGameAccountNo(gameAccountNo);

            // An empty pin id keeps the previous account key instead of clearing it.
            if (!TextUtils.isEmpty(newProvider.getLoadPinId())) {
                sdk.setAccountKey(newProvider.getLoadPinId());
            }

            Vector<AuthProvider> multiLogin = sdk.getConfig().getMultiLogin(activity);
            // Every provider in the multi-login list is logged out in order. Only after that is
            // the list replaced by newProvider alone, the pending auth promoted and success
            // reported.
            logoutMultiLogin(
                activity,
                multiLogin,
                0, new MocaaListener.LogoutResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult result) {
                        // Clearing and then adding leaves newProvider as the only multi-login
                        // entry, whatever the logouts returned.
                        sdk.getConfig().clearMultiLogin();
                        sdk.getConfig().addMultiLogin(newProvider);
                        sdk.promotePendingAuth();

                        partnerListener.onResult(MocaaResult.Success);
                    }
                }
            );
        }
        else {
            // Releasing the pending auth leaves the current login in place.
            sdk.releasePendingAuth();
            // Error 100206 covers both a failed HTTP result and a server return code other than 1,
            // and carries the stored exception.
            partnerListener.onResult(MocaaResult.resultFromError(100206, resultException));
        }
    }

    @Override
    protected void requestAccessToken() {
        final MocaaSDKImp sdk   = MocaaSDK.getSdk();
        int lastLoginGameNo     = sdk.getConfig().getLastLoginGameAccountNo();

        // Loading the account that is already the last logged-in one (for example 1200 and 1200)
        // only logs newProvider out, drops the pending auth and reports Success, with no server
        // call or switch.
        if (newProvider != null && lastLoginGameNo == gameAccountNo) {
            newProvider.logout(activity, new MocaaListener.LogoutResultListener() {
                @Override
                public void onResult(MocaaAuthResult result) {
                    sdk.releasePendingAuth();
                    partnerListener.onResult(MocaaResult.Success);
                }
            });
            return;
        }

        // The first check skipped a null newProvider, so it is reported here as 100205.
        if (newProvider == null) {
            sdk.releasePendingAuth();

            partnerListener.onResult(MocaaResult.resultFromErrorCode(100205));
        } else if (newProvider.getLoadAccountNo() != gameAccountNo) {
            sdk.releasePendingAuth();

            partnerListener.onResult(MocaaResult.resultFromErrorCode(100203));
        } else {
            // A guest account goes to STATUS_NEED_ACCESSTOKEN instead of switching accounts here.
            // Other providers switch locally with the same steps onRequestComplete uses.
            if (currentProvider.getAuthType() == LoginProviderType.GUEST) {
                setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
            } else {
                sdk.getConfig().setLastLoginGameAccountNo(gameAccountNo);
                sdk.setGameAccountNo(gameAccountNo);

                if (!TextUtils.isEmpty(newProvider.getLoadPinId())) {
                    sdk.setAccountKey(newProvider.getLoadPinId());
                }

                Vector<AuthProvider> multiLogin = sdk.getConfig().getMultiLogin(activity);
                logoutMultiLogin(
                    activity,
                    multiLogin,
                    0, new MocaaListener.LogoutResultListener() {
                        @Override
                        public void onResult(MocaaAuthResult result) {
                            sdk.getConfig().clearMultiLogin();
                            sdk.getConfig().addMultiLogin(newProvider);
                            sdk.promotePendingAuth();

                            partnerListener.onResult(MocaaResult.Success);
                        }
                    }
                );
            }
        }
    }

    @Override
    protected void executeApiCall() {
        try {
            // The endpoint and the body's keys are fixed; only the values come from the SDK's
            // current auth and config.
            String                 url     = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.DISCONNECT_BY_LOAD);
            String                 body    = buildRequestBody();
            // The connection carries the access token held now; a 401 reply later expires it
            // through the auth manager.
            HttpURLConnection      conn    = ConnectionFactory.createConnectionForMAPIApi(url, getAuthManager().getAccessToken());
            HttpRequestExecutor    executor    = new HttpRequestExecutor();

            executor.request(conn, body, new HttpRequestExecutor.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception e) {
                    // A 401 reply marks the token expired and asks for a new one instead of
                    // reporting. The response is not stored.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        getAuthManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        // These fields are stored for onRequestComplete, which reads them once the
                        // status becomes STATUS_CALLBACK.
                        LoadPartnerTask.this.responseCode    = responseCode;
                        LoadPartnerTask.this.responseBody    = responseBody;
                        LoadPartnerTask.this.resultException = e;

                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Failures while building or sending the request go straight to the listener.
            this.partnerListener.onResult(MocaaResult.resultFromException(e));
        }
    }

    @Override
    protected void onRequestError(int code, String message, Exception ex) {
        // With no listener the error is dropped; otherwise code becomes the result's error code.
        if (partnerListener != null)
            partnerListener.onResult(MocaaResult.resultFromError(code, ex));
    }

    // Logs out the providers one after another, then calls the listener
    private void logoutMultiLogin(final Activity activity, final Vector<AuthProvider> providers, final int index, final MocaaListener.LogoutResultListener listener) {
        // An index past the end ends the chain with success. For an empty vector that happens at
        // once; with two providers, indices 0 and 1 are logged out and index 2 ends the chain.
        if (index > providers.size() - 1) {
            listener.onResult(MocaaAuthResult.resultFromSuccess());
            return;
        }

        // providers.get uses the index this step was given, so the vector must not shrink while
        // the chain runs, or get throws.
        AuthProvider provider = providers.get(index);
        // Logs out with the task's activity field; the activity parameter is only passed on to the
        // next step.
        provider.logout(this.activity, new MocaaListener.LogoutResultListener() {
            // This is a per-callback copy, so ++currentIndex passes index + 1 to the next step.
            // Each logout's result is ignored; the chain moves on even after a failure.
            int currentIndex = index;

            @Override
            public void onResult(MocaaAuthResult result) {
                logoutMultiLogin(activity, providers, ++currentIndex, listener);
            }
        });
    }
}
