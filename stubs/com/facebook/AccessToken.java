// Stand-in for the Facebook SDK's AccessToken: the current token, issued by the LoginManager stand-in for its test-set account.
package com.facebook;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String userId;
    private final String email;
    private final String name;
    private final Set<String> permissions;
    private final Date expires;

    /**
     * Unlike the Facebook SDK's AccessToken, whose constructor takes an application id and
     * declined permissions, this stub also holds the account's email and name.
     */
    public AccessToken(String token, String userId, String email, String name, Collection<String> permissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.email = email;
        this.name = name;
        this.permissions = new TreeSet<>(permissions);
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getToken() {
        return token;
    }

    String getUserId() {
        return userId;
    }

    String getEmail() {
        return email;
    }

    String getName() {
        return name;
    }

    Set<String> getPermissions() {
        return permissions;
    }
}
