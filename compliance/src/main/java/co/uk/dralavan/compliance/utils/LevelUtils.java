package co.uk.dralavan.compliance.utils;

import co.uk.dralavan.compliance.entity.ClassificationLevel;
import co.uk.dralavan.compliance.entity.SettingEntity;
import co.uk.dralavan.compliance.impl.SortByPrimaryKey;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LevelUtils {

    private static final Logger log = LoggerFactory.getLogger(LevelUtils.class);

    /**
     * Returns a level id based on the legacy implementation, where position DICTATES the level id: the position
     * among the current settings' levels in primary key order, as getLevels lists them
     * @param activeObjects AO client
     * @param classificationLevel ClassificationLevelEntity to lookup
     * @return int id corresponding to the legacy 'id'. Null if no level found.
     */
    public static Integer getLegacyLevelIdFromEntity(ActiveObjects activeObjects, ClassificationLevel classificationLevel){
        return activeObjects.executeInTransaction(()->{
            SettingEntity[] settings = activeObjects.find(SettingEntity.class, Query.select().order("ID DESC").limit(1));
            ClassificationLevel[] levels = settings.length == 0 ? new ClassificationLevel[0] : settings[0].getClassificationLevels();
            Arrays.sort(levels, new SortByPrimaryKey());
            // The result is a 0-based position in that order, not the row ID. Example: rows with
            // IDs 7, 3, 9 give 0 for ID 3.
            for(int i = 0 ; i < levels.length ; i++){
                if(levels[i].getID() == classificationLevel.getID()){
                    return i;
                }
            }
            if(levels.length == 0){
                log.debug("No rows present in CLEVEL table.");
            } else {
                log.debug("Classification level entity not found in table.");
            }

            // Null is returned both for an empty table and for an unknown entity. Only the debug
            // log tells them apart.
            return null;
        });
    }
}
