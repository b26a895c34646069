/*
 * An AppEvent that carries no data of its own; only its type tells it apart.
 */
package com.evnelix.plugdj.api.appevents;

public class EmptyEvent implements AppEvent {
}
