package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.model.EventHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebSocketEventDispatcher extends AbstractPlugDJManager {
    /**
     * A LinkedHashMap keeps registration order, so dispatch notifies listeners in the order they
     * registered. Keys are matched by the listener's equals and hashCode.
     */
    protected Map<WebSocketEventListener, Class<? extends EventHandler>[]> listeners = Collections.synchronizedMap(new LinkedHashMap<WebSocketEventListener,
        Class<? extends EventHandler>[]>());


    public WebSocketEventDispatcher(PlugDJ plugDJ) {
        super(plugDJ);
    }

    /**
     * Register a WebSocketEventListener for the given type of EventHandler
     *
     * @param listener     The listener
     * @param handlerTypes The types of EventHandler
     */
    public void register(WebSocketEventListener listener,
                         Class<? extends EventHandler>... handlerTypes) {
        PlugDJ.logDebug("Registering WebSocket event listener in " + listener.getClass().
            getCanonicalName());
        // A second registration of an equal listener throws, so its original handler types stay in
        // place.
        if (this.listeners.containsKey(listener)) {
            throw new UnsupportedOperationException("This EventListener is already registered!");
        }
        this.listeners.put(listener, handlerTypes);

        PDJRoomState state = this.getPlugDJ().getRoomManager().getRoomState();
        if (state == null) {
            PlugDJ.logDebug("Register: Could not call events: PDJRoomState is null!");
        }
        else {
            // A new listener gets the current state at once, with a null event and null oldstate,
            // so it need not wait for the next event.
            listener.onAppEvent(this.getPlugDJ(), null, state, null);
        }
    }

    /**
     * Unregister a WebSocketEventListener
     *
     * @param listener The listener
     */
    public void unregister(WebSocketEventListener listener) {
        PlugDJ.logDebug("Unregistered WebSocket event listener in " + listener.getClass().getCanonicalName());
        // Removing a listener that is not registered does nothing.
        this.listeners.remove(listener);
    }

    /**
     * Delete all listeners
     */
    public void clear() {
        this.listeners.clear();
    }

    /**
     * Returns all WebSocketEventListeners for a given EventHandler
     *
     * @param handlerType The EventHandler
     * @return the listeners registered for that type
     */
    protected List<WebSocketEventListener> listenersFor(Class<? extends EventHandler> handlerType) {
        List<WebSocketEventListener> list = new ArrayList<>();

        synchronized (this.listeners) {
            for (WebSocketEventListener entry : this.listeners.keySet()) {
                for (Class<?> filter : this.listeners.get(entry)) {
                    // Only an exact class match counts, so subclasses of a registered type are not
                    // matched. The break adds a listener once even if a type is listed twice.
                    if (handlerType == filter) {
                        list.add(entry);
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Publish a WebSocket event
     *
     * @param eventHandler the event, or null to notify all listeners
     * @param state        the room state
     */
    public void dispatch(EventHandler eventHandler, PDJRoomState state) {
        this.dispatch(eventHandler, state, null);
    }

    /**
     * Publish a WebSocket event
     *
     * @param eventHandler the event, or null to notify all listeners
     * @param state        the room state
     * @param oldstate     extra data passed to the listeners, may be null
     */
    public void dispatch(EventHandler eventHandler, PDJRoomState state,
                         Object oldstate) {
        // A null event notifies every listener, whatever types it registered. Either way the list
        // is a copy, so listeners may register or unregister during this loop.
        List<WebSocketEventListener> toNotify = (eventHandler != null) ? this.listenersFor(
            eventHandler.getClass()) : new ArrayList<>(
            this.listeners.keySet());

        for (WebSocketEventListener listener : toNotify) {
            try {
                listener.onAppEvent(this.getPlugDJ(), eventHandler, state, oldstate);
            }
            catch (Exception e) {
                PlugDJ.logError(listener.getClass().getSimpleName() + ".onAppEvent()", e);
            }
        }
    }

    public interface WebSocketEventListener {
        void onAppEvent(PlugDJ plugDJ, EventHandler eventHandler,
                        PDJRoomState state, Object oldstate);
    }
}
