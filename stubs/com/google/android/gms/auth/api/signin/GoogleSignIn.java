// Stand-in for Google Sign-In's GoogleSignIn: the signed-in account comes from setSignedInAccount (none: the user cancels).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static volatile String accountId;
    private static volatile String accountEmail;
    static volatile GoogleSignInOptions pendingOptions;
    static volatile GoogleSignInAccount session;

    private GoogleSignIn() {
    }

    /** The account the user picks in the sign-in screen; null id: the user cancels. */
    public static void setSignedInAccount(String id, String email) {
        accountId = id;
        accountEmail = email;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return session;
    }

    /**
     * The data argument is ignored: the outcome comes from setSignedInAccount and the options of
     * the last getSignInIntent, whereas the real call reads it from the result intent.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInOptions options = pendingOptions;
        pendingOptions = null;
        if (options == null || accountId == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "Sign in cancelled")));
        }
        session = new GoogleSignInAccount(options.id ? accountId : null, options.email ? accountEmail : null);
        return Tasks.forResult(session);
    }
}
