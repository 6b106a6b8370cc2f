// Stand-in for Twitter Kit's TwitterLoginButton: a click starts the authorization activity; its result ends it from the TwitterCore stand-in's account.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> callback;
    private boolean authorizing;

    public TwitterLoginButton(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (callback == null) {
                throw new IllegalStateException("Callback must not be null, did you call setCallback?");
            }
            if (!(getContext() instanceof Activity)) {
                callback.failure(new TwitterException("TwitterLoginButton requires an activity."));
                return;
            }
            authorizing = true;
            ((Activity) getContext()).startActivityForResult(new Intent("com.twitter.sdk.android.AUTHORIZE"), REQUEST_CODE);
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /**
     * This stub ignores resultCode and data and takes the outcome from the account stored in
     * TwitterCore; Twitter Kit reads the authorization result from the returned intent instead.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || !authorizing) {
            return;
        }
        authorizing = false;
        TwitterSession session = TwitterCore.getInstance().authorize();
        if (session != null) {
            callback.success(new Result<>(session));
        } else {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }
}
