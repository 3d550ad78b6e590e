// Stand-in for the host's cache loader, implemented by the plugin.
package com.atlassian.cache;

public interface CacheLoader<K, V> {

    V load(K key);
}
