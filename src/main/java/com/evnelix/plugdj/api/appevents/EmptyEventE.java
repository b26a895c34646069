/*
 * Payload-free event; its distinct class is the only information it carries.
 */
package com.evnelix.plugdj.api.appevents;

public class EmptyEventE implements AppEvent {
    public EmptyEventE() {
    }
}
