// Stand-in for MSAL's AuthenticationCallback (interactive: may also be cancelled).
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
