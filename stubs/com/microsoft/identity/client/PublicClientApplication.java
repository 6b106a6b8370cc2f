// Stand-in for MSAL's (single-account) PublicClientApplication: reads the JSON config resource; the interactive user comes from setSignedInAccount (none: the user cancels).
package com.microsoft.identity.client;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {
    private static final AtomicInteger counter = new AtomicInteger();
    private static volatile String[] user;
    private static volatile IAccount current;

    private final String authority;

    private PublicClientApplication(String authority) {
        this.authority = authority;
    }

    /** The user who signs in in the Microsoft sign-in page; null id: the user cancels. */
    public static void setSignedInAccount(String id, String username, String name) {
        user = id == null ? null : new String[] {id, username, name};
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            final IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        PublicClientApplication app = null;
        MsalException error = null;
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray authorities = config.optJSONArray("authorities");
            String authority = authorities == null || authorities.length() == 0 ? "" : authorities.getJSONObject(0).optString("authority_url");
            if (!"SINGLE".equals(config.optString("account_mode"))) {
                error = new MsalException("account_mode in the configuration is not SINGLE");
            } else if (config.optString("client_id").isEmpty() || config.optString("redirect_uri").isEmpty() || authority.isEmpty()) {
                error = new MsalException("client_id, redirect_uri and an authority_url are required");
            } else {
                app = new PublicClientApplication(authority);
            }
        } catch (Resources.NotFoundException | IOException | JSONException e) {
            error = new MsalException("Cannot read the configuration: " + e.getMessage());
        }
        final PublicClientApplication created = app;
        final MsalException failure = error;
        post(() -> {
            if (failure == null) {
                listener.onCreated(created);
            } else {
                listener.onError(failure);
            }
        });
    }

    /**
     * Only ever calls onAccountLoaded; MSAL also calls onAccountChanged when the signed-in account
     * differs from the one it last saw.
     */
    @Override
    public void getCurrentAccountAsync(final CurrentAccountCallback callback) {
        final IAccount account = current;
        post(() -> callback.onAccountLoaded(account));
    }

    @Override
    public void signIn(final SignInParameters parameters) {
        if (current != null) {
            post(() -> parameters.callback.onError(new MsalException("An account is already signed in.")));
            return;
        }
        interactive(parameters.callback, null);
    }

    @Override
    public void acquireToken(AcquireTokenParameters parameters) {
        interactive(parameters.callback, parameters.account);
    }

    /**
     * Keeps no token cache: each success mints a new token while the setSignedInAccount user still
     * matches, where MSAL returns a cached unexpired token.
     */
    @Override
    public void acquireTokenSilentAsync(final AcquireTokenSilentParameters parameters) {
        post(() -> {
            IAccount account = current;
            String[] u = user;
            if (account == null || parameters.account == null || !account.getId().equals(parameters.account.getId())) {
                parameters.callback.onError(new MsalUiRequiredException("No cached account matches the request."));
            } else if (u == null || !u[0].equals(account.getId())) {
                parameters.callback.onError(new MsalUiRequiredException("The cached sign-in is no longer valid."));
            } else {
                parameters.callback.onSuccess(result(account));
            }
        });
    }

    /**
     * Succeeds with no account signed in; MSAL reports an error then.
     */
    @Override
    public void signOut(final SignOutCallback callback) {
        current = null;
        post(callback::onSignOut);
    }

    /**
     * Shows no sign-in page, unlike MSAL, and ignores the activity, scopes and requested
     * authority; only setSignedInAccount and the hint decide.
     */
    private void interactive(final AuthenticationCallback callback, final IAccount hint) {
        post(() -> {
            String[] u = user;
            if (u == null) {
                callback.onCancel();
            } else if (hint != null && !hint.getId().equals(u[0])) {
                callback.onError(new MsalException("The signed-in user is not the requested account."));
            } else {
                current = new Account(u, authority);
                callback.onSuccess(result(current));
            }
        });
    }

    private static IAuthenticationResult result(final IAccount account) {
        final String token = "msal-token-" + account.getId() + "-" + counter.incrementAndGet();
        return new IAuthenticationResult() {
            @Override
            public String getAccessToken() {
                return token;
            }

            @Override
            public IAccount getAccount() {
                return account;
            }
        };
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static final class Account implements IAccount {
        private final Map<String, Object> claims = new HashMap<>();
        private final String authority;

        Account(String[] u, String authority) {
            claims.put("oid", u[0]);
            claims.put("preferred_username", u[1]);
            claims.put("name", u[2]);
            this.authority = authority;
        }

        @Override
        public String getId() {
            return (String) claims.get("oid");
        }

        @Override
        public String getUsername() {
            return (String) claims.get("preferred_username");
        }

        @Override
        public String getAuthority() {
            return authority;
        }

        @Override
        public Map<String, ?> getClaims() {
            return claims;
        }
    }
}
