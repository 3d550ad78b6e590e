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
}
