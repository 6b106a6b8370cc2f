// Stand-in for MSAL's AcquireTokenSilentParameters.
package com.microsoft.identity.client;

import java.util.List;

public class AcquireTokenSilentParameters {
    final List<String> scopes;
    final IAccount account;
    final String authority;
    final SilentAuthenticationCallback callback;

    private AcquireTokenSilentParameters(Builder builder) {
        scopes = builder.scopes;
        account = builder.account;
        authority = builder.authority;
        callback = builder.callback;
    }

    public static class Builder {
        private List<String> scopes;
        private IAccount account;
        private String authority;
        private SilentAuthenticationCallback callback;

        public Builder withScopes(List<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder forAccount(IAccount account) {
            this.account = account;
            return this;
        }

        public Builder fromAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        public Builder withCallback(SilentAuthenticationCallback callback) {
            this.callback = callback;
            return this;
        }

        public AcquireTokenSilentParameters build() {
            return new AcquireTokenSilentParameters(this);
        }
    }
}
