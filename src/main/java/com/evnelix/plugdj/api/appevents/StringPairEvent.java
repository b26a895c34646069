package com.evnelix.plugdj.api.appevents;

/**
 * Holds a key and a value, but only the value has a getter.
 */
public class StringPairEvent implements AppEvent {
    private String key;
    private String value;

    public StringPairEvent(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
