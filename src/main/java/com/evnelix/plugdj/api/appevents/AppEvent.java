/*
 * Marker type shared by the event payload classes; it declares no methods.
 */
package com.evnelix.plugdj.api.appevents;

public interface AppEvent {

}
