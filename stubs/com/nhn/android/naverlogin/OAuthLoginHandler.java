// Stand-in for the Naver login SDK's OAuthLoginHandler: told whether the login activity ended signed in.
package com.nhn.android.naverlogin;

/**
 * Does not extend android.os.Handler, unlike the Naver SDK's class.
 */
public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
