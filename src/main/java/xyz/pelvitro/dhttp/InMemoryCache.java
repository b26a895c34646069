/*
 * Process-wide thread-safe TTL cache. Each key maps to its value plus an absolute expiry time in
 * epoch milliseconds, and expired entries are dropped lazily when they are read. getInstance hands
 * out one shared instance.
 */
package xyz.pelvitro.dhttp;

import java.util.concurrent.ConcurrentHashMap;

public class InMemoryCache implements Cache {

    static class CacheEntry {
        private long expiresAt;
        private Object value;

        private CacheEntry(long expiresAt, Object value) {
            this.expiresAt = expiresAt;
            this.value = value;
        }
    }

    private static final Cache instance = new InMemoryCache();

    private final ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<>();


    @Override
    public <T> T get(String keyName) {
        CacheEntry entry = entries.get(keyName);
        Object value = null;
        if (entry == null) {
            value = null;
        } else if (System.currentTimeMillis() > entry.expiresAt) {
            // The two-argument remove deletes only if the key still maps to this entry, so a
            // fresher put that races this read is kept.
            entries.remove(keyName, entry);
            value = null;
        } else {
            value = entry.value;
        }
        return (T) value;
    }

    @Override
    public void put(String keyname, Object responseValue, long ttl) {
        // ttl is in milliseconds: an entry put at time t with ttl 5000 is returned until t+5000
        // and dropped after that.
        entries.put(keyname, new CacheEntry(System.currentTimeMillis() + ttl, responseValue));
    }

    @Override
    public boolean isMissing(String keyName) {
        return get(keyName) == null;
    }

    @Override
    public void clear() {
        entries.clear();
    }

    public synchronized static Cache getInstance() {
        return instance;
    }

}
