// Stand-in for Google Sign-In's GoogleSignInOptions: which account fields the sign-in returns.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * This asks for the id only, while the real DEFAULT_SIGN_IN also asks for the basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(true, false, false);

    final boolean id;
    final boolean email;
    final boolean profile;

    GoogleSignInOptions(boolean id, boolean email, boolean profile) {
        this.id = id;
        this.email = email;
        this.profile = profile;
    }

    public static final class Builder {
        private boolean id;
        private boolean email;
        private boolean profile;

        public Builder(GoogleSignInOptions options) {
            id = options.id;
            email = options.email;
            profile = options.profile;
        }

        public Builder requestId() {
            id = true;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(id, email, profile);
        }
    }
}
