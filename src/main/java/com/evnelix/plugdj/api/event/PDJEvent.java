/*
 * Empty interface that every event interface here extends, which gives them one common supertype.
 */
package com.evnelix.plugdj.api.event;

public interface PDJEvent {
}
