// Stand-in for Google auth's UserRecoverableAuthException: the user must act (sign in again) before a token is given.
package com.google.android.gms.auth;

/**
 * Unlike the real exception, this one has no getIntent() carrying the intent that lets the user
 * recover.
 */
public class UserRecoverableAuthException extends Exception {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
