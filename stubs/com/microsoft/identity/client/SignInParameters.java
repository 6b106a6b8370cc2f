// Stand-in for MSAL's SignInParameters.
package com.microsoft.identity.client;

import android.app.Activity;

public class SignInParameters {
    final Activity activity;
    final String scope;
    final AuthenticationCallback callback;

    private SignInParameters(Builder builder) {
        activity = builder.activity;
        scope = builder.scope;
        callback = builder.callback;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Activity activity;
        private String scope;
        private AuthenticationCallback callback;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder withScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder withCallback(AuthenticationCallback callback) {
            this.callback = callback;
            return this;
        }

        public SignInParameters build() {
            return new SignInParameters(this);
        }
    }
}
