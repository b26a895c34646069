package com.evnelix.plugdj.utils;

/**
 * Chained text concatenation (StringBuilder is final, so this wraps one).
 */
public class TextBuilder {

    private final StringBuilder builder;

    public TextBuilder(String start) {
        builder = new StringBuilder(String.valueOf(start));
    }

    public TextBuilder append(Object value) {
        builder.append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
