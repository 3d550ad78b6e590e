/*
 * Compiles and caches the regular expressions of extraction entities, keyed by entity ID. On a
 * miss, getPattern loads the entity through ActiveObjects and compiles its regex. getPatterns
 * walks the enabled entities and pairs each entity's ID, name, cached pattern and enabled flag.
 * invalidateCaches clears every compiled pattern, so edited expressions are recompiled the next
 * time they are used.
 */
package co.uk.dralavan.compliance.cache;

import co.uk.dralavan.compliance.entity.extractions.ExtractionEntity;
import co.uk.dralavan.compliance.json.capture.ExtractionRegExJson;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("patternCache")
public class PatternCache {

    private static final Logger log = LoggerFactory.getLogger(PatternCache.class);
    @ComponentImport private final CacheManager cacheManager;
    private final Cache<Integer, Pattern> patternCache;
    @ComponentImport private final ActiveObjects activeObjects;

    @Inject
    public PatternCache(final CacheManager cacheManager, final ActiveObjects activeObjects){
        this.cacheManager = cacheManager;
        // A compiled pattern stays for up to an hour after its last access, with at most 1000
        // patterns held at once.
        this.patternCache =
                cacheManager.getCache(PatternCache.class.getName() + ".patternCache", new PatternCacheLoader(),
                        new CacheSettingsBuilder().expireAfterAccess(1, TimeUnit.HOURS).maxEntries(1000).build());
        this.activeObjects = activeObjects;
    }

    public Pattern getPattern(Integer id){
        return patternCache.get(id);
    }

    public void invalidateCaches() {
        this.patternCache.removeAll();
    }

    private class PatternCacheLoader implements CacheLoader<Integer, Pattern> {
        public Pattern load(@Nonnull Integer id) {
            ExtractionEntity entity = activeObjects.get(ExtractionEntity.class, id);
            if (entity != null) {
                return Pattern.compile(entity.getRegEx());
            }
            // When no entity has this ID, the loader yields null instead of a pattern.
            return null;
        }
    }

    public List<ExtractionRegExJson> getPatterns(){

        List<ExtractionRegExJson> output = new ArrayList<>();

        // The query selects only rows whose ENABLED column is true, so every item built here
        // carries an enabled flag of true.
        for(ExtractionEntity extractionEntity : activeObjects.find(ExtractionEntity.class, "ENABLED = ?", true)){
            // A regex that fails to compile throws from the loader. The catch logs the error and
            // skips only that entity, so one bad expression does not empty the whole list.
            try {
                output.add(new ExtractionRegExJson(extractionEntity.getID(), extractionEntity.getName(), this.getPattern(extractionEntity.getID()), extractionEntity.isEnabled()));
            } catch(Exception e){
                log.error("Error Processing RegEx " + extractionEntity.getName() + " / " + e.getMessage());
            }
        }

        return output;
    }

}
