/*
 * Payload-free event; its distinct class is the only information it carries.
 */
package com.evnelix.plugdj.api.appevents;

public class EmptyEventF implements AppEvent {
	public EmptyEventF() {
	}
}
