// Stand-in for the Facebook SDK's GameRequestDialog: the recipients the user picks come from setRecipients (none: the user cancels).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GameRequestDialog {
    private static final int REQUEST_CODE = 64210;
    private static final AtomicInteger counter = new AtomicInteger();
    private static volatile List<String> recipients = new ArrayList<>();

    private final Activity activity;
    private GameRequestContent pending;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    /** The friends the user picks in the dialog; none: the user cancels. */
    public static void setRecipients(String... ids) {
        recipients = new ArrayList<>(Arrays.asList(ids));
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        // The result code and intent are ignored; here the outcome comes from setRecipients, the
        // pending content and the current access token, not from a dialog's reply.
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> finish(callback));
    }

    public void show(GameRequestContent content) {
        pending = content;
        activity.startActivityForResult(new Intent("com.facebook.GAME_REQUEST"), REQUEST_CODE);
    }

    private void finish(FacebookCallback<Result> callback) {
        GameRequestContent content = pending;
        pending = null;
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (content == null || recipients.isEmpty()) {
            callback.onCancel();
        } else if (token == null || token.isExpired()) {
            callback.onError(new FacebookException("Attempted to send a game request without a valid access token"));
        } else if (content.getMessage() == null || content.getMessage().isEmpty()) {
            callback.onError(new FacebookException("Message must be specified for a game request"));
        } else {
            callback.onSuccess(new Result("request-" + counter.incrementAndGet(), new ArrayList<>(recipients)));
        }
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
