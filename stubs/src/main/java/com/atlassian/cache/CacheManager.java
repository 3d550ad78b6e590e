// Stand-in for the host's cache manager, written from the plugin's calls.
package com.atlassian.cache;

public interface CacheManager {

    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
