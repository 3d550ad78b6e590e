/*
 * Web condition that shows an item only for spaces where classification is on. It reads the newest
 * global SettingEntity row. With no row, or with classification globally controlled and switched
 * off, it hides the item. Otherwise the space's cached settings decide.
 */
package co.uk.dralavan.compliance.condition;

import co.uk.dralavan.compliance.cache.SpaceSettingsCache;
import co.uk.dralavan.compliance.entity.SettingEntity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;

import jakarta.inject.Inject;

import java.util.Map;

import net.java.ao.Query;

public class SpaceEnabledCondition implements Condition {

    private final SpaceSettingsCache spaceSettingsCache;

    @ComponentImport
    private final ActiveObjects activeObjects;

    @Inject
    public SpaceEnabledCondition(SpaceSettingsCache spaceSettingsCache, ActiveObjects activeObjects) {

        this.spaceSettingsCache = spaceSettingsCache;
        this.activeObjects = activeObjects;

    }

    public void init(Map<String, String> map) throws PluginParseException {
    }

    public boolean shouldDisplay(Map<String, Object> map) {

        Space space = (Space) map.get("space");

        if (space == null) {
            return false;
        }

        // The row with the highest ID is taken as the current settings. The Boolean.equals checks
        // below treat null flags as neither true nor false, so a row with unset flags falls
        // through to the space check.
        SettingEntity[] settings = activeObjects.find(SettingEntity.class, Query.select().order("ID DESC").limit(1));

        // IF global settings are not configured
        // OR classification is globally controlled and disabled globally
        if (settings.length == 0 || (Boolean.TRUE.equals(settings[0].getClassiGloballyControlled()) && Boolean.FALSE.equals(settings[0].isClassificationEnabled()))) {
            return false;
        }

        // If the space is enabled with data classification return true
        return spaceSettingsCache.get(space.getKey()).isEnabled();

    }
}
