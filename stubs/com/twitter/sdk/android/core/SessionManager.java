// Stand-in for Twitter Kit's SessionManager: the stored sessions by user id and the active one.
package com.twitter.sdk.android.core;

import java.util.HashMap;
import java.util.Map;

public class SessionManager<T extends TwitterSession> {
    private final Map<Long, T> sessions = new HashMap<>();
    private T active;

    public synchronized T getActiveSession() {
        return active;
    }

    public synchronized void setActiveSession(T session) {
        sessions.put(session.getUserId(), session);
        active = session;
    }

    public synchronized void clearActiveSession() {
        active = null;
    }

    public synchronized void clearSession(long id) {
        sessions.remove(id);
        if (active != null && active.getUserId() == id) {
            active = null;
        }
    }
}
