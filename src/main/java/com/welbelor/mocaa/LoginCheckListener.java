/*
 * Continues the automatic login after PlayGamesHelper.initialize calls back; the int passed to
 * onResult is not read. With multi-auth off, it either answers with an error or logs in again with
 * the saved last provider. When auto-PGS is on, it first asks the server about the PGS game
 * account and leaves the choice to PgsAccountCallback. With multi-auth on, it orders the saved
 * partners and hands them to MocaaSDKImp.loginNextPartner, whose final answer passes through
 * LoginResultWrapper.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.Vector;

class LoginCheckListener implements MocaaListener.Listener {
    final MocaaSDKImp sdk;
    final boolean isAutoPgs;
    final MocaaListener.LoginApiListener listener;
    final Activity activity;

    LoginCheckListener(MocaaSDKImp sdk, boolean isAutoPGS, MocaaListener.LoginApiListener listener, Activity activity) {
        this.sdk = sdk;
        isAutoPgs = isAutoPGS;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onResult(int result) {
        MocaaConfig config = sdk.getConfig();
        final LoginProviderType lastLoginAuthType = config.getLastLoginAuthType();

        if (!config.getAllowMultiAuth()) {
            // Without auto-PGS the saved last provider decides. None saved gives code 100204, and
            // a saved PGS login while PGS is NotUsing or UserCanceled gives 100205. Any other type
            // is logged in again through sdk.login.
            if (!isAutoPgs) {
                if (LoginProviderType.NULL == lastLoginAuthType) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(100204), null, null);
                } else if (LoginProviderType.GOOGLE_PLAY_GAME_SERVICES == lastLoginAuthType
                        && (config.getPlayGameServiceType() == GetPlayGameServiceType.NotUsing
                        || config.getPlayGameServiceType() == GetPlayGameServiceType.UserCanceled)) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(100205), null, null);
                } else {
                    sdk.login(activity, lastLoginAuthType, listener);
                }
                return;
            }

            // Auto-PGS path: the check request carries the PGS player ID, and PgsAccountCallback
            // compares the returned game account with the saved one.
            RequestFactory
                    .makeCheckPGSGameAccount(sdk.activity,
                            MocaaSDK.getSdk().getPlayerId(),
                            new PgsAccountCallback(this, lastLoginAuthType, config))
                    .request();
        } else {
            Vector<AuthProvider> multiLogin = config.getMultiLogin(sdk.activity);
            Vector<AuthProvider> usableProviders = new Vector<>();
            // Play Games is kept only while its state is neither NotUsing nor UserCanceled, and it
            // is moved to the front; other partners keep their saved order. Example: A, PGS, B
            // with PGS usable becomes PGS, A, B.
            for (AuthProvider provider : multiLogin) {
                if (provider.getAuthType() == LoginProviderType.GOOGLE_PLAY_GAME_SERVICES) {
                    if (!(config.getPlayGameServiceType() == GetPlayGameServiceType.NotUsing || config.getPlayGameServiceType() == GetPlayGameServiceType.UserCanceled)) {
                        usableProviders.add(0, provider);
                    }
                } else {
                    usableProviders.add(provider);
                }
            }
            // No usable partner: 100207 after an earlier login, otherwise 100204.
            if (usableProviders.size() < 1) {
                if (config.getWasLogin()) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(100207), null, null);
                } else {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(100204), null, null);
                }
            } else {
                // Starts at index 0; the wrapper folds unexpected error codes into the same two
                // codes used above.
                sdk.loginNextPartner(activity,
                        usableProviders,
                        0,
                        new LoginResultWrapper(this, listener));
            }
        }
    }
}
