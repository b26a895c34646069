/*
 * Event wrapping a single string, stored as given and exposed by getText.
 */
package com.evnelix.plugdj.api.appevents;

public class TextEvent implements AppEvent {
    private String text;

    public TextEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
