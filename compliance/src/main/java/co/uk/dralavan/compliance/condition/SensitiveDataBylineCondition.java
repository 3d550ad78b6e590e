/*
 * Web condition that decides whether the sensitive-data byline shows for a space. It needs a space
 * in the context and requires classification to be enabled in that space's cached settings. It
 * then shows the byline to users who can view the space when the global byline setting is on, and
 * to Confluence administrators whatever that setting is. Exceptions raised inside the check are
 * logged at debug level and hide the byline.
 */
package co.uk.dralavan.compliance.condition;

import co.uk.dralavan.compliance.cache.GlobalSettingsCache;
import co.uk.dralavan.compliance.cache.SpaceSettingsCache;
import co.uk.dralavan.compliance.json.level.LevelsJson;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;

import jakarta.inject.Inject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensitiveDataBylineCondition implements Condition {

    private final GlobalSettingsCache globalSettingsCache;
    private static final Logger log = LoggerFactory.getLogger(SensitiveDataBylineCondition.class);
    @ComponentImport private final SpacePermissionManager spacePermissionManager;

    @ComponentImport private final PermissionManager permissionManager;
    private final SpaceSettingsCache spaceSettingsCache;

    @Inject
    public SensitiveDataBylineCondition(GlobalSettingsCache globalSettingsCache, SpacePermissionManager spacePermissionManager, PermissionManager permissionManager, SpaceSettingsCache spaceSettingsCache){
        this.globalSettingsCache = globalSettingsCache;
        this.spacePermissionManager = spacePermissionManager;
        this.permissionManager = permissionManager;
        this.spaceSettingsCache = spaceSettingsCache;
    }

    public void init(Map<String, String> map) throws PluginParseException {
    }

    public boolean shouldDisplay(Map<String, Object> map) {

        Space space = (Space) map.get("space");

        if(space == null) {
            return false;
        }

        // Loaded before the try, so a failure to read or parse the global settings propagates to
        // the caller instead of returning false.
        LevelsJson globalSettings = globalSettingsCache.getGlobalSettings();

        try {
            // If the space is not enabled with data classification return false
            if (!spaceSettingsCache.get(space.getKey()).isEnabled()) {
                return false;
            }

            ConfluenceUser user = (ConfluenceUser)map.get("user");

            // Administrators pass even when the global byline flag is off, but not when the space
            // is disabled, because that check returns first. For example, with the byline off, a
            // viewer who is not an administrator gets false, while an administrator gets true.
            return (globalSettings.getDataByline() && spacePermissionManager.hasPermission("VIEWSPACE", space, user)) || permissionManager.isConfluenceAdministrator(user);

        } catch(Exception e) {
            // These errors are logged only at debug level, so a hidden byline may leave no trace
            // at the default log levels.
            log.debug(e.getMessage());
            return false;
        }

    }
}
