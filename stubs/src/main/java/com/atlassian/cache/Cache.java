// Stand-in for the host's cache, written from the plugin's calls.
package com.atlassian.cache;

public interface Cache<K, V> {

    V get(K key);

    void remove(K key);

    void removeAll();
}
