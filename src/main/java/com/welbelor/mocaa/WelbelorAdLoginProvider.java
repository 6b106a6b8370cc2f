/*
 * Signs a user in through the MSAL single-account public client and passes the resulting access
 * token and user details to the AuthProvider base class. login first builds the MSAL client if
 * needed (createClient) and then asks it for a cached account. With no cached account it starts
 * interactive sign-in; with one it requests a token silently. If silent acquisition needs UI, it
 * retries interactively; any other silent failure logs the user out. Both success paths end in
 * handleAuthResult, which reports through the listener saved by login. The activity,
 * loginListener, msalApp and loadedAccount fields are shared across these asynchronous callbacks,
 * and account alone decides the status set by updateStatus.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SignInParameters;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.Arrays;

public class WelbelorAdLoginProvider extends AuthProvider
{
    private static String LOG_TAG = "WZAuthForWelbelorAD";

    /**
     * Raw resource name that createClient resolves to an id at runtime and hands to MSAL as the
     * client configuration.
     */
    private static String CONFIG_RESOURCE_NAME = "welbelor_ad_config";

    /**
     * The only scope requested, used by sign-in, silent and interactive token requests alike.
     */
    private static String SCOPE_USER_READ = "user.read";

    private Activity activity;

    private MocaaListener.LoginResultListener loginListener;

    /**
     * Created by createClient on the first login and reused by later logins; initialize resets it
     * to null so the next login builds a new client.
     */
    private ISingleAccountPublicClientApplication msalApp;

    /**
     * Set only by handleAuthResult after a token is obtained; while non-null, updateStatus reports
     * Authenticated.
     */
    private IAccount account;

    /**
     * Account returned by getCurrentAccountAsync; the UI-required fallback in the silent callback
     * reads its authority, so it must be non-null there.
     */
    private IAccount loadedAccount;

    /**
     * Returned by getToken; null before the first successful login and after initialize or logout.
     */
    private String accessToken;

    private LoginProviderType loginProviderType;

    @Override
    public String getPartnerCode()
    {
        return "PTN999";
    }

    /**
     * The type is only stored here and applied through setAuthType when initialize runs.
     */
    public WelbelorAdLoginProvider(LoginProviderType type)
    {
        super();

        loginProviderType = type;
    }

    /**
     * Disconnect is a logout; a result code other than 1 is logged, and the same result is then
     * passed on unchanged.
     */
    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener)
    {
        logout(activity, new MocaaListener.LogoutResultListener()
        {
            @Override
            public void onResult(MocaaAuthResult authResult)
            {
                if (authResult.getAuthResultCode() != 1)
                {
                    MocaaLog.logError(LOG_TAG, "Disconnect(Logout) onError : " + authResult.toResultDescription());
                }

                listener.onResult(authResult);
            }
        });
    }

    @Override
    public String getToken(Context ctx)
    {
        return accessToken;
    }

    /**
     * Drops any client, accounts and token from an earlier session, so updateStatus then reports
     * Initialized because account is null.
     */
    @Override
    public void initialize(Activity activity)
    {
        super.initialize(activity);

        this.activity = activity;

        msalApp = null;
        account = null;
        loadedAccount = null;

        accessToken = null;

        setAuthType(loginProviderType);
        updateStatus(this.activity);
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener)
    {
        // Kept in a field because the interactive and silent callbacks, created later, report
        // through it rather than through this parameter.
        loginListener = listener;
        // createClient reads the activity field to find the config resource, so it must be set
        // before that call.
        this.activity = activity;

        createClient(new ClientCreateCallback()
        {
            @Override
            public void onResult(boolean isSucceeded)
            {
                // Failure to create the client reports error 100201 with null user id, email and
                // display name.
                if (isSucceeded == false)
                {
                    listener.onResult(MocaaAuthResult.resultFromError(100201, "CreateAccountClient failed"), null, null, null);
                    return;
                }

                msalApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback()
                {
                    @Override
                    public void onAccountLoaded(IAccount loadedAccount)
                    {
                        WelbelorAdLoginProvider.this.loadedAccount = loadedAccount;

                        // A null account means nobody is signed in through MSAL, so interactive
                        // sign-in starts; otherwise a token is requested silently for that account
                        // and its own authority.
                        if (loadedAccount == null)
                        {
                            SignInParameters signInParameters = SignInParameters.builder()
                                    .withActivity(WelbelorAdLoginProvider.this.activity)
                                    .withScope(SCOPE_USER_READ)
                                    .withCallback(createInteractiveCallback())
                                    .build();

                            msalApp.signIn(signInParameters);
                        }
                        else
                        {
                            AcquireTokenSilentParameters silentParameters = new AcquireTokenSilentParameters.Builder()
                                    .withScopes(Arrays.asList(SCOPE_USER_READ))
                                    .forAccount(loadedAccount)
                                    .fromAuthority(loadedAccount.getAuthority())
                                    .withCallback(createSilentCallback())
                                    .build();

                            msalApp.acquireTokenSilentAsync(silentParameters);
                        }
                    }

                    @Override
                    public void onError(MsalException exception)
                    {
                        MocaaLog.logError(LOG_TAG, "Login getCurrentAccountAsync onError : " + exception.getMessage());

                        listener.onResult(MocaaAuthResult.resultFromError(100201, exception.getMessage()), null, null, null);
                    }

                    @Override
                    public void onAccountChanged(IAccount priorAcount, IAccount currentAccount)
                    {
                        // Do Nothing
                    }
                });
            }
        });
    }

    /**
     * Local token, accounts and user info are cleared and the status reset before MSAL sign-out
     * runs, so the provider counts as signed out even if sign-out later fails. If no client was
     * ever created, msalApp is null, signOut throws, and the catch reports 100201.
     */
    @Override
    public void logout(final Activity activity, final MocaaListener.LogoutResultListener listener)
    {
        try
        {
            clearUserInfo();

            accessToken = null;
            account = null;
            loadedAccount = null;

            updateStatus(this.activity);

            msalApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback()
            {
                @Override
                public void onSignOut()
                {
                    listener.onResult(MocaaAuthResult.resultFromSuccess());
                }

                @Override
                public void onError(MsalException exception)
                {
                    MocaaLog.logError(LOG_TAG, "Logout onError : " + exception.getMessage());
                    listener.onResult(MocaaAuthResult.resultFromError(100201, exception.getMessage()));
                }
            });
        }
        catch (Exception exception)
        {
            listener.onResult(MocaaAuthResult.resultFromError(100201, exception.getMessage()));
        }
    }

    @Override
    public void updateStatus(Activity activity)
    {
        // Status depends only on whether handleAuthResult has stored an account; the activity
        // argument is not consulted.
        if (account != null)
        {
            setStatus(AuthStatus.Authenticated);
        }
        else
        {
            setStatus(AuthStatus.Initialized);
        }
    }

    /**
     * Used both for the first sign-in and for the UI-required retry. Success goes to
     * handleAuthResult, an error reports 100201 with the exception message, and a user cancel
     * reports 100202.
     */
    private AuthenticationCallback createInteractiveCallback()
    {
        return new AuthenticationCallback()
        {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult)
            {
                handleAuthResult(authenticationResult);
            }

            @Override
            public void onError(MsalException exception)
            {
                MocaaLog.logError(LOG_TAG, "Login AuthenticationCallback onError : " + exception.getMessage());

                loginListener.onResult(MocaaAuthResult.resultFromError(100201, exception.getMessage()),
                        null, null, null);
            }

            @Override
            public void onCancel()
            {
                loginListener.onResult(MocaaAuthResult.resultFromErrorCode(100202),
                        null, null, null);
            }
        };
    }

    /**
     * Callback for the silent token request started by login when a cached account exists.
     */
    private SilentAuthenticationCallback createSilentCallback()
    {
        return new SilentAuthenticationCallback()
        {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult)
            {
                handleAuthResult(authenticationResult);
            }

            @Override
            public void onError(final MsalException exception)
            {
                MocaaLog.logError(LOG_TAG, "Login SilentAuthenticationCallback onError : " + exception.getMessage());

                // This exception means the cached credentials cannot produce a token without user
                // interaction, so the same account is asked interactively instead of failing the
                // login.
                if (exception instanceof MsalUiRequiredException)
                {
                    MocaaLog.logError(LOG_TAG, "Login SilentAuthenticationCallback onError : MsalUiRequiredException");

                    AcquireTokenParameters tokenParameters = new AcquireTokenParameters.Builder()
                            .startAuthorizationFromActivity(activity)
                            .withScopes(Arrays.asList(SCOPE_USER_READ))
                            .forAccount(loadedAccount)
                            .fromAuthority(loadedAccount.getAuthority())
                            .withCallback(createInteractiveCallback())
                            .build();

                    msalApp.acquireToken(tokenParameters);
                }
                else
                {
                    // Any other silent error signs the user out first. The login failure is
                    // reported only once logout completes, whatever its result, and then both
                    // stored last-login types are reset to NULL.
                    logout(activity, new MocaaListener.LogoutResultListener()
                    {
                        @Override
                        public void onResult(MocaaAuthResult authResult)
                        {
                            loginListener.onResult(MocaaAuthResult.resultFromError(100201, exception.getMessage()),
                                    null, null, null);

                            // Last AuthType 변경.
                            MocaaSDK.getSdk().getConfig().setLastLoginAuthType(LoginProviderType.NULL);
                            MocaaSDK.getSdk().getConfig().setLastGPGOriginalLoginAuthType(LoginProviderType.NULL);
                        }
                    });
                }
            }
        };
    }

    /**
     * Lets createClient report success or failure of the asynchronous client creation with a
     * single boolean.
     */
    private interface ClientCreateCallback
    {
        void onResult(boolean isSucceeded);
    }

    /**
     * Reuses an existing client immediately; otherwise creates one asynchronously. Example: on the
     * first login msalApp is null, so the resource id is looked up, onCreated stores the client
     * and the callback gets true. A second login skips straight to callback(true).
     */
    private void createClient(final ClientCreateCallback callback)
    {
        if (msalApp != null)
        {
            callback.onResult(true);
            return;
        }

        try
        {
            // getIdentifier returns 0 when no raw resource of that name exists in the package.
            int resourceId = activity.getResources().getIdentifier(CONFIG_RESOURCE_NAME, "raw", activity.getPackageName());

            PublicClientApplication.createSingleAccountPublicClientApplication(activity.getApplicationContext(), resourceId,
                    new IPublicClientApplication.ISingleAccountApplicationCreatedListener()
                    {
                        @Override
                        public void onCreated(ISingleAccountPublicClientApplication application)
                        {
                            msalApp = application;

                            // Runs after the new client is stored; status still follows account,
                            // which is normally null at this point.
                            updateStatus(activity);

                            // A null application still assigns msalApp, but login is told the
                            // creation failed.
                            callback.onResult((application != null));
                        }

                        @Override
                        public void onError(MsalException exception)
                        {
                            MocaaLog.logError(LOG_TAG, "CreateAccountClient onError : " + exception.getMessage());
                            callback.onResult(false);
                        }
                    });
        }
        catch (Exception exception)
        {
            MocaaLog.logError(LOG_TAG, "createClient Exception : " + exception.getMessage());
            callback.onResult(false);
        }
    }

    /**
     * Shared success path of both callbacks: it stores the token and account, fills the base class
     * user fields, recomputes the status, and then reports success.
     */
    private void handleAuthResult(IAuthenticationResult authenticationResult)
    {
        // A null result is reported as error 100201, and no state is changed.
        if (authenticationResult == null) {
            loginListener.onResult(MocaaAuthResult.resultFromError(100201, "AuthenticationResult is null"),
                    null, null, null);
            return;
        }

        accessToken = authenticationResult.getAccessToken();
        // Account is stored before updateStatus runs later in this method, so the status becomes
        // Authenticated.
        account = authenticationResult.getAccount();

        // The user id is set outside the try block, so it survives a failure to read the name or
        // username.
        setUserId(account.getId());

        try
        {
            Object nameObject = account.getClaims().get("name");
            // If the claims map has no name entry, String.valueOf turns the null into the text
            // "null" instead of throwing.
            String givenName = String.valueOf(nameObject);

            setDisplayName(givenName);
            setEmail(account.getUsername());
        }
        catch (Exception e)
        {
            // Any exception while reading the claims or username leaves both display name and
            // email empty, rather than failing the login.
            setDisplayName("");
            setEmail("");
        }

        updateStatus(activity);

        // The reported id, email and name are read back through the base class getters, so the
        // listener sees exactly what was stored above.
        loginListener.onResult(MocaaAuthResult.resultFromSuccess(),
                getUserId(), getEmail(), getDisplayName());
    }
}
