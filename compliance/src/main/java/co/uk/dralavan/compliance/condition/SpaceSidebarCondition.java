/*
 * Web condition for the space sidebar entry. With a space in the context, it reads the newest
 * global SettingEntity. When classification is globally controlled, only the global enabled flag
 * gates the entry; otherwise the space's own cached setting does. Users then pass if they are
 * Confluence administrators, or if they hold SETSPACEPERMISSIONS and either the global space-data
 * or space-level option is on. Exceptions inside the check, including an empty settings table,
 * hide the entry.
 */
package co.uk.dralavan.compliance.condition;

import co.uk.dralavan.compliance.cache.GlobalSettingsCache;
import co.uk.dralavan.compliance.cache.SpaceSettingsCache;
import co.uk.dralavan.compliance.entity.SettingEntity;
import co.uk.dralavan.compliance.json.level.LevelsJson;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;

import jakarta.inject.Inject;

import java.util.Map;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceSidebarCondition implements Condition {

    private final GlobalSettingsCache globalSettingsCache;
    private static final Logger log = LoggerFactory.getLogger(SpaceSidebarCondition.class);
    @ComponentImport
    private final SpacePermissionManager spacePermissionManager;

    @ComponentImport
    private final PermissionManager permissionManager;

    @ComponentImport
    private final ActiveObjects activeObjects;

    private final SpaceSettingsCache spaceSettingsCache;

    @Inject
    public SpaceSidebarCondition(GlobalSettingsCache globalSettingsCache, SpacePermissionManager spacePermissionManager, PermissionManager permissionManager, ActiveObjects activeObjects, SpaceSettingsCache spaceSettingsCache) {

        this.globalSettingsCache = globalSettingsCache;
        this.spacePermissionManager = spacePermissionManager;
        this.permissionManager = permissionManager;
        this.activeObjects = activeObjects;
        this.spaceSettingsCache = spaceSettingsCache;

    }

    public void init(Map<String, String> map) throws PluginParseException {
    }

    public boolean shouldDisplay(Map<String, Object> map) {

        Space space = (Space) map.get("space");

        if (space == null) {
            return false;
        }

        // Read outside the try, so errors while loading the global settings propagate instead of
        // turning into false.
        LevelsJson globalSettings = globalSettingsCache.getGlobalSettings();

        try {
            SettingEntity[] settingsList = activeObjects.find(SettingEntity.class, Query.select().order("ID DESC").limit(1));
            // With no settings row this index throws, and the catch turns that into false, so an
            // unconfigured instance hides the sidebar entry.
            SettingEntity settings = settingsList[0];
            boolean globallyControlled = Boolean.TRUE.equals(settings.getClassiGloballyControlled());
            if (globallyControlled) {
                // Under global control, a null enabled flag does not hide the entry; only an
                // explicit false does.
                if (Boolean.FALSE.equals(settings.isClassificationEnabled())) {
                    return false;
                }
            } else if (!spaceSettingsCache.get(space.getKey()).isEnabled()) {
                return false;
            }

            ConfluenceUser user = (ConfluenceUser) map.get("user");
            boolean hasSpacePermission = spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user);
            boolean isGlobalAdmin = permissionManager.isConfluenceAdministrator(user);

            // Both global options require the same space permission, so either one being true is
            // enough. For example, space-data off and space-level on, for a user who holds
            // SETSPACEPERMISSIONS but is not an administrator, gives true.
            return isGlobalAdmin || (globalSettings.getSpaceData() && hasSpacePermission) || (globalSettings.getSpaceLevel() && hasSpacePermission);

        } catch (Exception e) {
            // Errors are logged only at debug level, so a hidden sidebar entry may leave no
            // visible log line.
            log.debug(e.getMessage());
            return false;
        }

    }
}
