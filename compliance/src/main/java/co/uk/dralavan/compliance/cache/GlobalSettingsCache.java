/*
 * Serves the global level settings as a LevelsJson by keeping their JSON text in a shared cache
 * under the constant key "GLOBAL". On a miss, the inner loader reads the levels through LevelRest
 * with the injected ActiveObjects and serializes them with Gson. Each read parses the cached text
 * back into a new object. invalidateCaches drops the entry, so the next read reloads it from
 * storage.
 */
package co.uk.dralavan.compliance.cache;

import co.uk.dralavan.compliance.json.level.LevelsJson;
import co.uk.dralavan.compliance.rest.LevelRest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

/**
 * Global Settings Cache - get Global Levels Settings JSON
 *
 */
@Named("globalSettingsCache")
public class GlobalSettingsCache {

    @ComponentImport private final CacheManager cacheManager;
    private final Cache<String, String> globalSettingsCache;
    @ComponentImport private final ActiveObjects activeObjects;

    @Inject
    public GlobalSettingsCache(final CacheManager cacheManager, final ActiveObjects activeObjects){
        this.cacheManager = cacheManager;
        // Entries expire one minute after their last access, so stored changes show within about a
        // minute even if nobody invalidates the cache. Only the "GLOBAL" key is requested here.
        this.globalSettingsCache = cacheManager.getCache(GlobalSettingsCache.class.getName() + ".globalCache", new GlobalSettingsCacheLoader(),
                new CacheSettingsBuilder().expireAfterAccess(1, TimeUnit.MINUTES).maxEntries(5).build());
        this.activeObjects = activeObjects;
    }

    public LevelsJson getGlobalSettings(){
        Gson gson = new GsonBuilder().serializeNulls().create();
        // Caching a string rather than the object gives each caller its own parsed copy, so
        // changes a caller makes to the result never reach the cached value.
        return gson.fromJson(globalSettingsCache.get("GLOBAL"), LevelsJson.class);
    }

    public void invalidateCaches() {
        this.globalSettingsCache.removeAll();
    }

    private class GlobalSettingsCacheLoader implements CacheLoader<String, String> {
        public String load(@Nonnull String systemKey) {
            Gson gson = new GsonBuilder().serializeNulls().create();
            LevelsJson levels = LevelRest.getLevels(activeObjects);
            return gson.toJson(levels);
        }
    }
}
