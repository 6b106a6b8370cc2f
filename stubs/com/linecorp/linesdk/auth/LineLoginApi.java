// Stand-in for the LINE SDK's LineLoginApi: the login screen's user comes from setSignedInAccount (none: the user cancels); keeps the session per channel.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class LineLoginApi {
    private static final AtomicInteger counter = new AtomicInteger();
    private static final Map<String, LineLoginResult> sessions = new ConcurrentHashMap<>();
    private static volatile String[] account;
    private static volatile String pendingChannelId;
    private static volatile LineAuthenticationParams pendingParams;

    private LineLoginApi() {
    }

    /** The user who logs in in the LINE login screen; null userId: the user cancels. */
    public static void setSignedInAccount(String userId, String displayName) {
        account = userId == null ? null : new String[] {userId, displayName};
    }

    /**
     * The SDK's intent opens its login screen; this one only records channel and params for the
     * next getLoginResultFromIntent.
     */
    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        pendingChannelId = channelId;
        pendingParams = params;
        return new Intent("com.linecorp.linesdk.LOGIN").putExtra("channelId", channelId);
    }

    /**
     * Ignores the intent, which the SDK reads the result from, and builds it from the recorded
     * request and the set account.
     */
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String channelId = pendingChannelId;
        LineAuthenticationParams params = pendingParams;
        pendingChannelId = null;
        pendingParams = null;
        String[] user = account;
        if (channelId == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null, new LineApiError("No login in progress"));
        }
        if (user == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, new LineApiError("User cancelled the login"));
        }
        LineProfile profile = params.scopes.contains(Scope.PROFILE) ? new LineProfile(user[0], user[1]) : null;
        LineCredential credential = new LineCredential(new LineAccessToken("line-token-" + user[0] + "-" + counter.incrementAndGet()));
        LineLoginResult result = new LineLoginResult(LineApiResponseCode.SUCCESS, profile, credential, null);
        sessions.put(channelId, result);
        return result;
    }

    /** The successful login stored for the channel, or null. */
    public static LineLoginResult getSession(String channelId) {
        return sessions.get(channelId);
    }

    public static void clearSession(String channelId) {
        sessions.remove(channelId);
    }
}
