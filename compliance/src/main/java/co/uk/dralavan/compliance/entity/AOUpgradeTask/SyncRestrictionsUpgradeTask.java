/*
 * Brings the RESTRICTIONS JSON on the newest settings row into line with that row's classification
 * levels. The JSON is read as a list of LevelRestrictionJson and compared by position with the
 * levels sorted by SortByPrimaryKey. When counts or names differ, it is rebuilt as one entry per
 * level carrying that level's current name. Users, groups and roles move across by index, so entry
 * i keeps the lists of old entry i whatever its old name was. A missing settings row, JSON or
 * levels, or unreadable JSON, ends the task early without writing.
 */
package co.uk.dralavan.compliance.entity.AOUpgradeTask;

import co.uk.dralavan.compliance.entity.ClassificationLevel;
import co.uk.dralavan.compliance.entity.SettingEntity;
import co.uk.dralavan.compliance.impl.SortByPrimaryKey;
import co.uk.dralavan.compliance.json.level.LevelRestrictionJson;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncRestrictionsUpgradeTask implements ActiveObjectsUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(SyncRestrictionsUpgradeTask.class);

    /**
     * Returns true only when both sides have the same count and every index holds equal names.
     * Objects.equals treats two null names as equal, so levels [A, null] match entries named A and
     * null.
     */
    private boolean areSynced(ClassificationLevel[] levels, List<LevelRestrictionJson> json) {
        if (levels.length != json.size()) {
            return false;
        }
        for (int i = 0; i < levels.length; i++) {
            if (!Objects.equals(levels[i].getName(), json.get(i).getName())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ModelVersion getModelVersion() {
        // Version 3 orders this after AOUpgradeTask001, version 1, which creates the level rows
        // read here.
        return ModelVersion.valueOf("3");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        ao.migrate(SettingEntity.class, ClassificationLevel.class);
        SettingEntity[] existingSettings = ao.find(SettingEntity.class);
        if (existingSettings.length == 0) {
            log.debug("SyncRestrictionsUpgradeTask: No Settings row yet present - nothing to do");
            return;
        }

        // The last row after sorting with SortByPrimaryKey is taken as the current settings,
        // matching the other upgrade tasks.
        Arrays.sort(existingSettings, new SortByPrimaryKey());
        SettingEntity settings = existingSettings[existingSettings.length - 1];
        if (settings == null) {
            log.debug("SyncRestrictionsUpgradeTask: Settings row was null - nothing to do");
            return;
        }

        String restrictionsString = settings.getRestrictions();
        if (restrictionsString == null) {
            log.debug("SyncRestrictionsUpgradeTask: Restrictions field hasn't been set yet - it is null. Nothing to do");
            return;
        }

        // Levels are paired with JSON entries by array index, so this order decides which
        // restrictions each level keeps: the current settings' levels in primary key order, as
        // getLevels lists them.
        ClassificationLevel[] levels = settings.getClassificationLevels();
        Arrays.sort(levels, new SortByPrimaryKey());
        // Without levels there is nothing to pair entries with, so the stored JSON is left as it
        // is.
        if (levels.length == 0) {
            log.debug("SyncRestrictionsUpgradeTask: No classification levels present in CLEVEL table - aborting upgrade task");
            return;
        }

        List<LevelRestrictionJson> existingLevelRestriction;
        ObjectMapper mapper;
        try {
            mapper = new ObjectMapper();
            // Text that is not a JSON list of these entries throws here and ends the task without
            // changes.
            existingLevelRestriction = mapper.readValue(restrictionsString, new TypeReference<List<LevelRestrictionJson>>(){});
        }
        catch (IOException e) {
            log.error("SyncRestrictionsUpgradeTask Failed: Could not deserialize RESTRICTIONS field JSON");
            return;
        }

        // When counts and names already match, the stored JSON is kept unchanged, including its
        // users, groups and roles.
        boolean synced = areSynced(levels, existingLevelRestriction);
        if (synced) {
            log.debug("SyncRestrictionsUpgradeTask: CLEVEL table and RESTRICTIONS field already synced, no need to upgrade!");
            return;
        }

        log.debug("SyncRestrictionsUpgradeTask: CLEVEL table and RESTRICTIONS field not synced, performing upgrade task...");
        List<LevelRestrictionJson> newLevelRestriction = new ArrayList<LevelRestrictionJson>();
        // Example: levels [A, B, C] and JSON [X with users u1, B] give [A with u1, B with B's
        // lists, C with empty lists]. With only two levels and three JSON entries, the third entry
        // is dropped.
        for (int i = 0; i < levels.length; i++) {
            if (i < existingLevelRestriction.size()) {
                LevelRestrictionJson restriction = new LevelRestrictionJson(levels[i].getName(), existingLevelRestriction.get(i).getUsers(), existingLevelRestriction.get(i).getGroups(), existingLevelRestriction.get(i).getRoles());
                newLevelRestriction.add(restriction);
            }
            else {
                LevelRestrictionJson restriction = new LevelRestrictionJson(levels[i].getName(), new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
                newLevelRestriction.add(restriction);
            }
        }

        // Checks the rebuilt list before writing. Copied entries must hold users, groups and roles
        // equal to their source entry, and appended entries must be empty; any mismatch logs an
        // error and returns without saving.
        for (int i = 0; i < newLevelRestriction.size(); i++) {
            if (i < existingLevelRestriction.size()) {
                boolean users = newLevelRestriction.get(i).getUsers().equals(existingLevelRestriction.get(i).getUsers());
                boolean groups = newLevelRestriction.get(i).getGroups().equals(existingLevelRestriction.get(i).getGroups());
                boolean roles = newLevelRestriction.get(i).getRoles().equals(existingLevelRestriction.get(i).getRoles());
                if (!users || !groups || !roles) {
                    log.error("SyncRestrictionsUpgradeTask: Existing restrictions not migrated properly. Upgrade task halted");
                    return;
                }
            }
            else {
                boolean users = newLevelRestriction.get(i).getUsers().isEmpty();
                boolean groups = newLevelRestriction.get(i).getGroups().isEmpty();
                boolean roles = newLevelRestriction.get(i).getRoles().isEmpty();
                if (!users || !groups || !roles) {
                    log.error("SyncRestrictionsUpgradeTask: Newly created restrictions that should be empty, aren't empty. Upgrade task halted");
                    return;
                }
            }
        }

        log.debug("SyncRestrictionsUpgradeTask: Restrictions synced, writing to RESTRICTIONS field...");
        // The new list replaces the whole RESTRICTIONS value, and save writes it to the settings
        // row.
        try {
            mapper = new ObjectMapper();
            String newLevelRestrictionJsonString = mapper.writeValueAsString(newLevelRestriction);
            settings.setRestrictions(newLevelRestrictionJsonString);
            settings.save();
        }
        catch (IOException e) {
            log.error("SyncRestrictionsUpgradeTask Failed: Could not serialise new RESTRICTIONS to string");
        }

        log.debug("SyncRestrictionsUpgradeTask: Successfully wrote new restrictions to DB!");
    }

}
