// Stand-in host: the cache manager. Each named cache fills missing keys from its loader, drops
// entries not read within the expiry time, and evicts the least recently used entry past the
// size limit.
package host.platform;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Caches implements CacheManager {

    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new LoadingCache<>(loader, settings));
    }

    private static class LoadingCache<K, V> implements Cache<K, V> {
        private final CacheLoader<K, V> loader;
        private final Long expireAfterAccess;
        private final Integer maxEntries;
        private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>(16, 0.75f, true);

        LoadingCache(CacheLoader<K, V> loader, CacheSettings settings) {
            this.loader = loader;
            this.expireAfterAccess = settings.getExpireAfterAccess();
            this.maxEntries = settings.getMaxEntries();
        }

        @Override
        public synchronized V get(K key) {
            long now = System.currentTimeMillis();
            Entry<V> entry = entries.get(key);
            if (entry == null || expireAfterAccess != null && now - entry.lastAccess > expireAfterAccess) {
                entry = new Entry<>(loader.load(key));
                entries.put(key, entry);
                if (maxEntries != null && entries.size() > maxEntries) {
                    entries.remove(entries.keySet().iterator().next());
                }
            }
            entry.lastAccess = now;
            return entry.value;
        }

        @Override
        public synchronized void remove(K key) {
            entries.remove(key);
        }

        @Override
        public synchronized void removeAll() {
            entries.clear();
        }
    }

    private static class Entry<V> {
        private final V value;
        private long lastAccess;

        Entry(V value) {
            this.value = value;
        }
    }
}
