/*
 * Static helpers that build the Play Games sign-in and sign-out request objects, passing every
 * argument straight to the request constructors without checks or state.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class PlayGameRequestFactory {
    public static PlayGameSignInRequest makePlayGameSignInRequest(Activity activity, String appId, String partnerUserId, String partnerUserToken, String playerId, String authCode, MocaaListener.ApiListener listener) {
        return new PlayGameSignInRequest(activity, appId, partnerUserId, partnerUserToken, playerId, authCode, listener) ;

    }

    /**
     * Sign-out takes no user token or auth code, only the app, partner user and player ids.
     */
    public static GooglePlaySignOutRequest makePlayGameSignOutRequest(Activity activity, String appId, String partnerUserId, String playerId, MocaaListener.ApiListener listener) {
        return new GooglePlaySignOutRequest(activity, appId, partnerUserId, playerId, listener) ;

    }
}
