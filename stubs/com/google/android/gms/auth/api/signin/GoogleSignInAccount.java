// Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in account, with the fields the options asked for.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String id;
    private final String email;

    GoogleSignInAccount(String id, String email) {
        this.id = id;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return email == null || email.isEmpty() ? null : new Account(email, "com.google");
    }
}
