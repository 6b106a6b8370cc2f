/*
 * Finishes the auto-PGS branch of the single-auth login check by matching the server's PGS game
 * account against the saved login. A failed request, or an outcome with no usable login, answers
 * with SDK_3RDPARTY_AUTH_NOT_AVAILABLE. The other outcomes call MocaaSDKImp.login, whose result
 * goes to the same listener. State comes from the LoginCheckListener and the config captured when
 * the request was built.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class PgsAccountCallback implements MocaaListener.ApiListener {
    final LoginCheckListener loginCheckListener;
    final LoginProviderType lastLoginAuthType;
    final MocaaConfig config;

    PgsAccountCallback(LoginCheckListener loginCheckListener, LoginProviderType lastLoginAuthType, MocaaConfig config) {
        this.loginCheckListener = loginCheckListener;
        this.lastLoginAuthType = lastLoginAuthType;
        this.config = config;
    }

    @Override
    public void onResult(MocaaApiResult result) {
        if (result.isSuccess()) {
            int nGameAccountNo = result.getResponse().optInt("game_account_no", 0);
            // No account linked to the PGS player (game_account_no missing or below 1), so it
            // falls back to the saved last provider, with the same PGS-state test as
            // LoginCheckListener.
            if (nGameAccountNo < 1) {
                if (lastLoginAuthType == LoginProviderType.NULL) {
                    loginCheckListener.listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE), null, null);
                    return;
                } else if (LoginProviderType.GOOGLE_PLAY_GAME_SERVICES == lastLoginAuthType
                        && (config.getPlayGameServiceType() == GetPlayGameServiceType.NotUsing
                        || config.getPlayGameServiceType() == GetPlayGameServiceType.UserCanceled)) {
                    loginCheckListener.listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE), null, null);
                    return;
                } else {
                    loginCheckListener.sdk.login(loginCheckListener.activity, lastLoginAuthType, loginCheckListener.listener);
                    return;
                }
            } else if (lastLoginAuthType == LoginProviderType.NULL) {
                loginCheckListener.sdk.login(loginCheckListener.activity, LoginProviderType.GOOGLE_PLAY_GAME_SERVICES, loginCheckListener.listener);
                return;
            } else if (nGameAccountNo == config.getLastLoginGameAccountNo()) {
                loginCheckListener.sdk.login(loginCheckListener.activity, lastLoginAuthType, loginCheckListener.listener);
                return;
            } else {
                loginCheckListener.listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE), null, null);
                return;
            }
        }
        loginCheckListener.listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE), null, null);
    }
}
