// Stand-in for Twitter Kit's TwitterAuthClient: answers the email request from the TwitterCore stand-in's account.
package com.twitter.sdk.android.core.identity;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private final TwitterCore core = TwitterCore.getInstance();

    /**
     * This stub answers from the account stored in TwitterCore, while Twitter Kit fetches the
     * email from Twitter's API.
     */
    public void requestEmail(final TwitterSession session, final Callback<String> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String email = core.getEmail(session);
            if (email != null) {
                callback.success(new Result<>(email));
            } else {
                callback.failure(new TwitterException("Your application may not have access to email addresses or the user may not have an email address."));
            }
        });
    }
}
