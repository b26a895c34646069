/*
 * Delivers app events to listeners, each registered with the event classes it wants. Listeners
 * live in a synchronized, insertion-ordered map from listener to its class array. publish finds
 * the listeners whose array holds the event's exact class and calls each in turn, logging and
 * swallowing any exception so that later listeners still run. Publishing a null event reaches
 * every registered listener.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.appevents.AppEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppEventManager extends AbstractPlugDJManager {

    @SuppressWarnings("unchecked")
    protected Map<AppEventListener, Class<? extends AppEvent>[]> listeners = Collections.synchronizedMap(new LinkedHashMap<>());

    public AppEventManager(PlugDJ plugDJApi) {
        super(plugDJApi);
    }

    /**
     * Registering the same listener twice throws rather than replacing its event list. A listener
     * registered with an empty array is reached only when a null event is published.
     */
    public AppEventListener register(AppEventListener listener, @SuppressWarnings("unchecked") Class<? extends AppEvent>... events) {
        PlugDJ.logDebug("Registering app event listener in " + listener.getClass().getCanonicalName());
        if (listeners.containsKey(listener)) {
            throw new UnsupportedOperationException("This AppEventListener is already registered!");
        }

        listeners.put(listener, events);
        return listener;
    }

    public void unregister(AppEventListener listener) {
        PlugDJ.logDebug("Unregistered app event listener in " + listener.getClass().getName());
        listeners.remove(listener);
    }

    public void clear() {
        listeners.clear();
    }

    /**
     * Matching uses class identity, so a listener for a superclass gets no subclass events. The
     * break adds each listener at most once, even if its array repeats the class.
     */
    protected List<AppEventListener> getListeners(Class<? extends AppEvent> event) {
        List<AppEventListener> list = new ArrayList<>();

        synchronized (listeners) {
            for (AppEventListener observer : listeners.keySet()) {
                Class<? extends AppEvent>[] events = listeners.get(observer);

                for (Class<? extends AppEvent> ev : events) {
                    if (event == ev) {
                        list.add(observer);
                        break;
                    }
                }
            }
        }

        return list;
    }

    public void publish(AppEvent event) {
        publish(event, null);
    }

    public void publish(AppEvent event, Object data) {
        // Both branches give a separate list, so listeners can register or unregister during
        // dispatch without disturbing this loop.
        for (AppEventListener listener : (event != null ? getListeners(event.getClass()) : new ArrayList<>(listeners.keySet()))) {
            try {
                listener.onAppEvent(getPlugDJ(), event, data);
            } catch (Exception e) {
                PlugDJ.logError(listener.getClass().getSimpleName()+".onAppEvent()", e);
            }
        }
    }

    public interface AppEventListener {
        void onAppEvent(PlugDJ plugDJ, AppEvent event, Object data);
    }

}
