/*
 * Reads and updates the plugin's stored settings through ActiveObjects, always working on the
 * newest SettingEntity row, chosen by ordering on ID descending with a limit of one. Each method
 * repeats that latest-row query on its own, so no state is held between calls besides the injected
 * ActiveObjects. Restrictions are kept in the row as a JSON string and converted with Jackson on
 * the way in and out. getDefaultLevel also consults SpaceSettingEntity rows and turns a stored
 * ClassificationLevel into a legacy integer id. Writes go through executeInTransaction, and with
 * no settings row they change nothing.
 */
package co.uk.dralavan.compliance.service.settings;

import co.uk.dralavan.compliance.entity.ClassificationLevel;
import co.uk.dralavan.compliance.entity.SettingEntity;
import co.uk.dralavan.compliance.entity.SpaceSettingEntity;
import co.uk.dralavan.compliance.json.level.LevelRestrictionJson;
import co.uk.dralavan.compliance.json.settings.ScanSettings;
import co.uk.dralavan.compliance.utils.LevelUtils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class SettingsServiceImpl implements SettingsService {
    /**
     * The only data access this class uses; every read and write goes through it.
     */
    @ComponentImport
    private final ActiveObjects activeObjects;
    private static final Logger log = LoggerFactory.getLogger(SettingsServiceImpl.class);

    @Inject
    public SettingsServiceImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    @Nullable
    public List<LevelRestrictionJson> getRestrictions() {
        // get latest row
        SettingEntity[] settingsList = activeObjects.find(
                SettingEntity.class, Query.select()
                        .order("ID DESC")
                        .limit(1)
        );

        // No settings row gives the same null as no stored restrictions.
        if (settingsList.length == 0) {
            return null;
        }
        SettingEntity settings = settingsList[0];

        try {
            // deserialize the accessibility level restrictions from DB
            ObjectMapper objectMapper = new ObjectMapper();
            // The anonymous TypeReference keeps the generic element type, so Jackson builds
            // LevelRestrictionJson objects rather than plain maps.
            return objectMapper.readValue(settings.getRestrictions(), new TypeReference<List<LevelRestrictionJson>>() {
            });
        } catch (IOException e) {
            log.error("Failed to deserialize restrictions field from settings DB: {}", e.getMessage());
        } catch (IllegalArgumentException e) {
            // A null stored column reaches Jackson as a null argument, which it rejects with
            // IllegalArgumentException; this is the normal empty case, so it is logged only at
            // debug level.
            log.debug("Restrictions field in settings DB is null, cannot deserialize");
        }
        // Reached when the stored JSON is absent or unreadable, so callers receive null rather
        // than an exception. Unreadable JSON is logged as an error.
        return null;
    }

    @Override
    public void setRestrictions(List<LevelRestrictionJson> restrictions) {
        // Same latest-row read as getRestrictions. With no settings row nothing is stored.
        SettingEntity[] settingsList = activeObjects.find(
                SettingEntity.class, Query.select()
                        .order("ID DESC")
                        .limit(1)
        );
        if (settingsList.length == 0) {
            return;
        }
        SettingEntity settings = settingsList[0];

        // serialize the restrictions to a JSON string
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Serializing before the transaction means a failure here leaves the row untouched.
            String restrictionsStr = objectMapper.writeValueAsString(restrictions);

            // set restrictions field in db
            activeObjects.executeInTransaction(() -> {
                // The entity was fetched outside the transaction; only the field update and save
                // run inside it.
                settings.setRestrictions(restrictionsStr);
                settings.save();
                return settings;
            });
        } catch (IOException e) {
            // The failure is swallowed, so the caller gets no signal that nothing was stored.
            log.debug("Serialization failed when attempting to set restrictions in settings DB: {}", e.getMessage());
        }
    }

    @Override
    public Integer getDefaultLevel(String spaceKey) {
        // get latest row
        SettingEntity[] settingsList = activeObjects.find(
                SettingEntity.class, Query.select()
                        .order("ID DESC")
                        .limit(1)
        );

        if (settingsList.length == 0) {
            // -1 is the sentinel for "no default level", matching the interface's promise of never
            // returning null.
            return -1;
        }

        SettingEntity settings = settingsList[0];

        // If global default scan level is set, only use that value
        if (settings.getManageDefaultLevelGlobally() != null && settings.getManageDefaultLevelGlobally()) {
            // When global management is on, the space setting is never consulted, so a missing
            // global level gives -1 even if the space has its own default.
            return settings.getGlobalDefaultLevel() == null ? -1 : settings.getGlobalDefaultLevel();
        }

        // Otherwise, find and return the space specific default
        SpaceSettingEntity[] spaceSettings = activeObjects.find(
                SpaceSettingEntity.class,
                "SPACE_KEY = ?",
                spaceKey
        );

        // Only exactly one matching space row counts: zero rows, or two rows for the same key,
        // both give null and so -1. A set level is converted through LevelUtils to its legacy
        // integer id rather than returned as the entity.
        ClassificationLevel level = spaceSettings.length == 1 ? spaceSettings[0].getSpaceDefaultLevel() : null;

        // return -1 if no space default level is set
        return level == null
                ? -1
                : LevelUtils.getLegacyLevelIdFromEntity(activeObjects, level);
    }

    @Override
    @Nullable
    public ScanSettings getScanSettings() {
        // get latest row
        SettingEntity[] settingsList = activeObjects.find(
                SettingEntity.class, Query.select()
                        .order("ID DESC")
                        .limit(1)
        );

        if (settingsList.length == 0) {
            return null;
        }

        SettingEntity settings = settingsList[0];
        // Every flag and the last scheduled scan date are copied as they are from the latest row,
        // so null columns stay null in ScanSettings.
        return new ScanSettings(
                settings.getRealTimeScan(),
                settings.getRealTimeScanPrevVersions(),
                settings.getScheduledScan(),
                settings.getActingUser(),
                settings.getOnlyScanNewOrEdited(),
                settings.getOnlyScanUnscanned(),
                settings.getLastScheduledScan()
                );
    }

    @Override
    public void setLastScheduledScan(Date date) {
        // The lookup and the save run in one transaction, so the date goes onto the row that was
        // current when the transaction read it.
        activeObjects.executeInTransaction(() -> {
            // get latest row
            SettingEntity[] settingsList = activeObjects.find(
                    SettingEntity.class, Query.select()
                            .order("ID DESC")
                            .limit(1)
            );

            if (settingsList.length != 0) {
                // Update lastScheduledScan Date
                SettingEntity settings = settingsList[0];
                settings.setLastScheduledScan(date);
                settings.save();
            }

            // executeInTransaction needs a return value; nothing uses it.
            return null;
        });
    }
}
