/*
 * Logging interface: one method takes a message with a throwable, the other takes debug text.
 */
package xyz.pelvitro.dhttp.helper;

public interface Logger {
    void log(String log, Throwable throwable);
    void debug(String log);
}
