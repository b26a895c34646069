/*
 * Key-value store with a time-to-live on each entry, used for caching responses.
 */
package xyz.pelvitro.dhttp;

public interface Cache {

    <T> T get(String keyName);

    void clear();

    void put(String keyname, Object responseValue, long ttl);

    boolean isMissing(String keyName);

}
