/*
 * Event interface exposing a session state as a plain int, with no named constants defined
 * alongside it.
 */
package com.evnelix.plugdj.api.event;

public interface PDJChromecastSession extends PDJEvent {
    int getCurrentState();
}
