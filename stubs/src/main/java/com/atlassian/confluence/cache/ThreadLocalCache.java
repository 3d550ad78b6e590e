// Stand-in for the host's per-thread cache, kept in a per-thread map.
package com.atlassian.confluence.cache;

import java.util.HashMap;
import java.util.Map;

public final class ThreadLocalCache {
    private static final ThreadLocal<Map<Object, Object>> CACHE = new ThreadLocal<>();

    private ThreadLocalCache() {
    }

    public static void init() {
        CACHE.set(new HashMap<>());
    }

    public static void dispose() {
        CACHE.remove();
    }

    /** The cached value, or null when nothing is cached or the cache is not initialised. */
    public static Object get(Object key) {
        Map<Object, Object> map = CACHE.get();
        return map == null ? null : map.get(key);
    }

    /** Caches the value when the cache of this thread is initialised. */
    public static void put(Object key, Object value) {
        Map<Object, Object> map = CACHE.get();
        if (map != null) {
            map.put(key, value);
        }
    }
}
