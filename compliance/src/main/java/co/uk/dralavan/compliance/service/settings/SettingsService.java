package co.uk.dralavan.compliance.service.settings;

import co.uk.dralavan.compliance.json.level.LevelRestrictionJson;
import co.uk.dralavan.compliance.json.settings.ScanSettings;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.List;

/**
 * Read side and update side of the stored settings. The implementation reports an absent default
 * level as -1 rather than null. getScanSettings returns null when no settings row exists, and
 * getRestrictions when no restrictions are stored or they cannot be read.
 */
public interface SettingsService {
    /**
     * Fetch restrictions json
     *
     * @return list of restrictions, or null when none are stored or they cannot be read
     */
    @Nullable List<LevelRestrictionJson> getRestrictions();

    /**
     * Set restrictions json
     *
     * @param restrictions restrictions json to update in db
     */
    void setRestrictions(List<LevelRestrictionJson> restrictions);

    /**
     * Get the default accessibility level for a given space. If a global default level setting exists, that value
     * will be returned, otherwise the space's default level setting will be returned. If the space-level setting is
     * also null, the value returned will be -1
     *
     * @param spaceKey page space key
     * @return default accessibility level setting for a given space
     */
    Integer getDefaultLevel(String spaceKey);

    /**
     * Get user/scheduled scan settings
     *
     * @return scan settings
     */
    @Nullable ScanSettings getScanSettings();

    /**
     * Set the date that last scheduled scan was executed.
     *
     * @param date date that scan was executed
     */
    void setLastScheduledScan(Date date);
}
