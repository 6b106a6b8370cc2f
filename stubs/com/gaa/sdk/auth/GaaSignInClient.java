// Stand-in for ONE store's GaaSignInClient: the store's user comes from setSignedInAccount (none: the user cancels); silent sign-in needs an earlier sign-in.
package com.gaa.sdk.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class GaaSignInClient {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_NEED_LOGIN = 10;
    private static volatile String account;
    private static volatile String session;

    private GaaSignInClient() {
    }

    /** The user who signs in in the ONE store sign-in screen; null: the user cancels. */
    public static void setSignedInAccount(String id) {
        account = id;
    }

    public static GaaSignInClient getClient(Activity activity) {
        return new GaaSignInClient();
    }

    public void silentSignIn(final OnAuthListener listener) {
        post(() -> {
            String user = account;
            boolean signedIn = session != null && session.equals(user);
            listener.onResponse(signedIn ? new SignInResult(RESULT_OK, "success") : new SignInResult(RESULT_NEED_LOGIN, "Sign-in is required"));
        });
    }

    public void launchSignInFlow(Activity activity, final OnAuthListener listener) {
        post(() -> {
            String user = account;
            session = user;
            listener.onResponse(user != null ? new SignInResult(RESULT_OK, "success") : new SignInResult(RESULT_USER_CANCELED, "User canceled"));
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
