// Stand-in for the Naver login SDK's OAuthLogin: the login screen's user comes from setSignedInAccount (none: the user cancels); keeps the tokens.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OAuthLogin {
    private static final OAuthLogin instance = new OAuthLogin();
    private static final AtomicInteger counter = new AtomicInteger();
    private static final Map<String, String[]> accountsByToken = new ConcurrentHashMap<>();
    private static volatile String[] account;

    private String clientId;
    private boolean marketLinkWorking = true;
    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private volatile String lastErrorDesc = "";

    private OAuthLogin() {
    }

    /** The user who logs in in the Naver login screen; null id: the user cancels. */
    public static void setSignedInAccount(String id, String email, String nickname) {
        account = id == null ? null : new String[] {id, email, nickname};
    }

    /** The {id, email, nickname} of the user an access token was issued to, or null (for the profile API stand-in). */
    public static String[] getAccountForToken(String accessToken) {
        return accessToken == null ? null : accountsByToken.get(accessToken);
    }

    public static OAuthLogin getInstance() {
        return instance;
    }

    public void setMarketLinkWorking(boolean working) {
        marketLinkWorking = working;
    }

    /**
     * Keeps only the client id and ignores the secret and name, which the Naver SDK needs for its
     * token requests.
     */
    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    public String getRefreshToken(Context context) {
        return refreshToken;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        new Handler(Looper.getMainLooper()).post(() -> handler.run(finishLogin()));
    }

    private synchronized boolean finishLogin() {
        String[] user = account;
        if (clientId == null) {
            return fail(OAuthErrorCode.ERROR_NO_CLIENT_INFO, "init was not called");
        }
        if (user == null) {
            return fail(OAuthErrorCode.CLIENT_USER_CANCEL, "user_cancel");
        }
        int n = counter.incrementAndGet();
        accessToken = "naver-token-" + user[0] + "-" + n;
        refreshToken = "naver-refresh-" + user[0] + "-" + n;
        accountsByToken.put(accessToken, user);
        lastErrorCode = OAuthErrorCode.NONE;
        lastErrorDesc = "";
        return true;
    }

    private boolean fail(OAuthErrorCode code, String desc) {
        lastErrorCode = code;
        lastErrorDesc = desc;
        return false;
    }

    public synchronized void logout(Context context) {
        accessToken = null;
        refreshToken = null;
    }

    /**
     * Always true and offline; the Naver SDK revokes the token over the network and may return
     * false.
     */
    public synchronized boolean logoutAndDeleteToken(Context context) {
        if (accessToken != null) {
            accountsByToken.remove(accessToken);
        }
        logout(context);
        return true;
    }
}
