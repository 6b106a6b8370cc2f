package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

/**
 * Builds the play-game sign-in and sign-out requests. It only constructs them and does not start
 * them.
 */
public class PlayGameRequestFactory {
    public static PlayGameSignInRequest makePlayGameSignInRequest(Activity activity, String serviceId, String uid, String accountKey, String playerId, String playerCode, MocaaListener.ApiListener listener) {
        return new PlayGameSignInRequest(activity, serviceId, uid, accountKey, playerId, playerCode, listener) ;

    }

    public static GooglePlaySignOutRequest makePlayGameSignOutRequest(Activity activity, String serviceId, String uid, String accountKey, MocaaListener.ApiListener listener) {
        return new GooglePlaySignOutRequest(activity, serviceId, uid, accountKey, listener) ;

    }
}
