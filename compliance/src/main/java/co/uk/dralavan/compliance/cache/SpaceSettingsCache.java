/*
 * Caches each space's data classification settings, keyed by space key. On a miss, the static
 * loader reads the space's "dataclassification" content property and parses its JSON value into
 * SpaceSettingsPropertyJson with Jackson. If the property is absent or fails to parse, the loader
 * falls back to a default object, so it always returns a value. invalidateCache clears one space
 * or all spaces once their settings change.
 */
package co.uk.dralavan.compliance.cache;

import co.uk.dralavan.compliance.json.settings.SpaceSettingsPropertyJson;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;
import com.atlassian.confluence.api.service.content.SpacePropertyService;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class SpaceSettingsCache {
    private final Cache<String, SpaceSettingsPropertyJson> cache;

    @Inject
    public SpaceSettingsCache(CacheManager cacheManager, SpacePropertyService spacePropertyService) {
        // Entries live for 15 minutes after their last access, and the cache holds up to 1000
        // spaces.
        this.cache = cacheManager.getCache(
                SpaceSettingsCache.class.getName() + ".spaceSettingsCache",
                new SpaceSettingsCacheLoader(spacePropertyService),
                new CacheSettingsBuilder()
                .expireAfterAccess(15, TimeUnit.MINUTES)
                .maxEntries(1000)
                .build());
    }

    public void invalidateCache() {
        this.cache.removeAll();
    }

    /**
     * Removes only this space's entry, so its next get reloads the property while other spaces
     * keep their cached settings.
     */
    public void invalidateCache(String spaceKey) {
        this.cache.remove(spaceKey);
    }

    public SpaceSettingsPropertyJson get(String spaceKey) {
        return cache.get(spaceKey);
    }

    private static class SpaceSettingsCacheLoader implements CacheLoader<String, SpaceSettingsPropertyJson> {
        private final SpacePropertyService spacePropertyService;

        private static final Logger logger = LoggerFactory.getLogger(SpaceSettingsCacheLoader.class);

        public SpaceSettingsCacheLoader(SpacePropertyService spacePropertyService) {
            this.spacePropertyService = spacePropertyService;
        }

        @Override
        @Nonnull
        public SpaceSettingsPropertyJson load(final @Nonnull String spaceKey) {
            SpaceSettingsPropertyJson spaceSettings = getSpaceSettings(spaceKey);
            // A missing property and an unparseable one both map to the defaults, so callers
            // cannot tell the two cases apart from the result.
            return spaceSettings == null ? getDefaultSpaceSettings() : spaceSettings;
        }

        private SpaceSettingsPropertyJson getSpaceSettings(String spaceKey) {
            // A null result here means the space has no property under this key, and the caller
            // then substitutes defaults.
            final JsonSpaceProperty dataClassification = spacePropertyService.find()
                    .withSpaceKey(spaceKey)
                    .withPropertyKey("dataclassification")
                    .fetchOrNull();

            if (dataClassification == null) {
                return null;
            }

            // The property value wraps a JSON string, and this unwraps it to the raw text that
            // Jackson parses.
            String value = dataClassification.getValue().getValue();

            try {
                ObjectMapper mapper = new ObjectMapper();
                return mapper.readValue(value, SpaceSettingsPropertyJson.class);
            } catch (IOException e) {
                logger.error("Failed to parse space settings content property for space {}: {}", spaceKey, e.getLocalizedMessage());
            }

            // Parse failures are logged above and fall through to this null, so load substitutes
            // the defaults for that space.
            return null;
        }
        /**
         * Each load builds a new defaults object, with one true flag, two false flags and two
         * empty lists. The cache then keeps that object for the space until it expires or is
         * invalidated.
         */
        private SpaceSettingsPropertyJson getDefaultSpaceSettings() {
            return new SpaceSettingsPropertyJson(
                    true,
                    false,
                    false,
                    new ArrayList<>(),
                    new ArrayList<>()
            );
        }
    }
}
