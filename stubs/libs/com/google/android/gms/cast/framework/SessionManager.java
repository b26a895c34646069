/*
 * Stand-in for the Google Cast framework (play-services-cast-framework, not served by any registry
 * reached here): keeps the session listeners and the current session. Selecting the Cast device's
 * route starts a session (starting, then started), and going back to the default route ends it
 * (ending, then ended), as CastContext hears from the media router.
 */
package com.google.android.gms.cast.framework;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();
    private final MediaRouter router;
    private CastSession current;

    SessionManager(MediaRouter router) {
        this.router = router;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    /** Ends the session by going back to the default route. */
    public void endCurrentSession(boolean stopCasting) {
        router.getDefaultRoute().select();
    }

    void startSession(CastDevice device) {
        CastSession session = new CastSession(device);
        current = session;
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionStarting(session);
        }
        session.connecting = false;
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionStarted(session, sessionId);
        }
    }

    void endSession() {
        CastSession session = current;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionEnding(session);
        }
        current = null;
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionEnded(session, 0);
        }
    }
}
