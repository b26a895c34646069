/*
 * Marker type that implements AppEvent and adds no members.
 */
package com.evnelix.plugdj.android.extension.event;

import com.evnelix.plugdj.api.appevents.AppEvent;

public class ExtensionAppEvents implements AppEvent {
}
