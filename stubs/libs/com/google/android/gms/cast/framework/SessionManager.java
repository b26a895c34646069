/*
 * Stand-in for the Google Cast framework (play-services-cast-framework, not served by any registry
 * reached here): keeps the session listeners. No Cast device is ever found here, so no session
 * starts and the listeners are never called.
 */
package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();

    SessionManager() {
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    /** No Cast device is found here, so there is never a current session. */
    public CastSession getCurrentCastSession() {
        return null;
    }

    public void endCurrentSession(boolean stopCasting) {
    }
}
