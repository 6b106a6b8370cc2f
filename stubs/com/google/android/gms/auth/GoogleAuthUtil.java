// Stand-in for Google auth's GoogleAuthUtil: issues OAuth tokens for the account signed in through the GoogleSignIn stand-in.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public final class GoogleAuthUtil {
    private static final AtomicInteger counter = new AtomicInteger();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException, UserRecoverableAuthException {
        if (account == null) {
            throw new IllegalArgumentException("Account cannot be null");
        }
        if (scope == null || !scope.startsWith("oauth2:")) {
            throw new IllegalArgumentException("Invalid scope: " + scope);
        }
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        if (signedIn == null || signedIn.getAccount() == null || !signedIn.getAccount().equals(account)) {
            throw new UserRecoverableAuthException("NeedPermission");
        }
        // The token is made up from the signed-in id and a counter, unlike the real call, which
        // returns an access token from Google's servers.
        return "google-token-" + signedIn.getId() + "-" + counter.incrementAndGet();
    }
}
