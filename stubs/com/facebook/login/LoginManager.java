// Stand-in for the Facebook SDK's LoginManager: the login screen's user comes from setSignedInAccount (none: the user cancels).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 3600 * 1000;
    private static final LoginManager instance = new LoginManager();
    private static final AtomicInteger counter = new AtomicInteger();
    private static volatile String[] account;

    private Collection<String> pendingPermissions;
    private AccessToken lastLogin; // the login screen's answer, which every callback the result reaches gets (as it travels in the result intent)

    private LoginManager() {
    }

    /** The user who logs in in the login screen; null id: the user cancels. */
    public static void setSignedInAccount(String id, String email, String name) {
        account = id == null ? null : new String[] {id, email, name};
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        // The result code and intent are ignored, unlike the SDK, which reads the login result
        // from the returned intent; here the outcome comes from setSignedInAccount and the pending
        // permissions.
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> finishLogin(callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        ArrayList<String> trimmed = new ArrayList<>();
        for (String permission : permissions) {
            trimmed.add(permission.trim());
        }
        pendingPermissions = trimmed;
        lastLogin = null;
        activity.startActivityForResult(new Intent("com.facebook.LOGIN"), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void finishLogin(FacebookCallback<LoginResult> callback) {
        Collection<String> permissions = pendingPermissions;
        pendingPermissions = null;
        String[] user = account;
        if (lastLogin == null && (permissions == null || user == null)) {
            callback.onCancel();
            return;
        }
        if (lastLogin == null) {
            lastLogin = new AccessToken("facebook-token-" + user[0] + "-" + counter.incrementAndGet(), user[0], user[1], user[2],
                    permissions, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
            AccessToken.setCurrentAccessToken(lastLogin);
        }
        callback.onSuccess(new LoginResult(lastLogin));
    }
}
