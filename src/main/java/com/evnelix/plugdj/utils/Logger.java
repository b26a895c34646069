/*
 * Logging interface for debug messages and for errors with an optional throwable.
 */
package com.evnelix.plugdj.utils;

public interface Logger
{
    void debug(String message);
    void error(String message, Throwable exception);
    void error(String message);
}
