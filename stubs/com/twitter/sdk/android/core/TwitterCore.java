// Stand-in for Twitter Kit's TwitterCore: the session manager and the user who authorizes, set by setSignedInAccount (none: the user cancels).
package com.twitter.sdk.android.core;

import java.util.concurrent.atomic.AtomicInteger;

public class TwitterCore {
    private static volatile TwitterCore instance;
    private static volatile Object[] account;
    private static final AtomicInteger counter = new AtomicInteger();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    static synchronized void init() {
        if (instance == null) {
            instance = new TwitterCore();
        }
    }

    /** The user who authorizes the app in the Twitter screen; null userName: the user cancels. */
    public static void setSignedInAccount(long userId, String userName, String email) {
        account = userName == null ? null : new Object[] {userId, userName, email};
    }

    public static TwitterCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    /** Ends an authorization: the new active session, or null when the user cancelled. */
    public TwitterSession authorize() {
        Object[] user = account;
        if (user == null) {
            return null;
        }
        int n = counter.incrementAndGet();
        TwitterAuthToken token = new TwitterAuthToken("twitter-token-" + user[0] + "-" + n, "twitter-secret-" + user[0] + "-" + n);
        TwitterSession session = new TwitterSession(token, (Long) user[0], (String) user[1]);
        sessionManager.setActiveSession(session);
        return session;
    }

    /** The email of a stored session's user, or null when the session is not stored or the user has none. */
    public String getEmail(TwitterSession session) {
        Object[] user = account;
        return user != null && session == sessionManager.getActiveSession() && (Long) user[0] == session.getUserId() ? (String) user[2] : null;
    }
}
