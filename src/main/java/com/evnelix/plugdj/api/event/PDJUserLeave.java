/*
 * Event interface that identifies the departed user only by an int id, not by a PDJUser object.
 */
package com.evnelix.plugdj.api.event;

public interface PDJUserLeave extends PDJEvent {
    int getUserId();
}
