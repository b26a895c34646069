/*
 * Event carrying two strings, both fixed at construction and returned unchanged by their getters.
 * Nothing checks either string for null.
 */
package com.evnelix.plugdj.api.appevents;

/**
 * Holds a key and a value.
 */
public class StringPairEvent implements AppEvent {
    private String key;
    private String value;

    public StringPairEvent(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
