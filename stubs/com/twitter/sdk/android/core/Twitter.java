// Stand-in for Twitter Kit's Twitter: initialization (the config TwitterCore needs).
package com.twitter.sdk.android.core;

public class Twitter {
    private Twitter() {
    }

    public static void initialize(TwitterConfig config) {
        if (config.authConfig == null || config.authConfig.consumerKey == null || config.authConfig.consumerSecret == null) {
            throw new IllegalArgumentException("TwitterAuthConfig must not be null");
        }
        TwitterCore.init();
        if (config.debug && config.logger != null) {
            config.logger.d("Twitter", "initialized");
        }
    }
}
