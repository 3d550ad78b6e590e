/*
 * Creates the first ClassificationLevel rows. It migrates the settings and classification level
 * tables, then turns the four fixed level name and description pairs on the newest settings row
 * into four ClassificationLevel rows linked back to that row. When no settings row exists, only
 * the migration happens.
 */
package co.uk.dralavan.compliance.entity.AOUpgradeTask;

import co.uk.dralavan.compliance.entity.ClassificationLevel;
import co.uk.dralavan.compliance.entity.SettingEntity;
import co.uk.dralavan.compliance.impl.SortByPrimaryKey;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.Arrays;

public final class AOUpgradeTask001 implements ActiveObjectsUpgradeTask {

	@Override
	public ModelVersion getModelVersion() {
		// Version 1 makes this the first of the shown tasks, which use versions 1 to 4.
		return ModelVersion.valueOf("1");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		ao.migrate(SettingEntity.class);
		ao.migrate(ClassificationLevel.class);

		SettingEntity[] existingSettings = ao.find(SettingEntity.class);

		if (existingSettings.length > 0) {
			// After sorting with SortByPrimaryKey, the last element is taken as the current
			// settings, the same choice the other upgrade tasks make.
			Arrays.sort(existingSettings, new SortByPrimaryKey());
			SettingEntity currentSettings = existingSettings[existingSettings.length - 1];
			if (currentSettings != null) {
				ClassificationLevel[] classificationLevels = new ClassificationLevel[4];
				// Exactly four levels are created, index 0 for highly restricted through index 3
				// for public. A level whose old name is null is still created, linked and saved,
				// but has no name, description or colour. For example, a null restricted name
				// gives index 1 a blank row.
				for (int i = 0; i < classificationLevels.length; i++) {
					classificationLevels[i] = ao.create(ClassificationLevel.class);
					if (i == 0 && currentSettings.getHighlyRestrictedName() != null) {
						classificationLevels[i].setName(currentSettings.getHighlyRestrictedName());
						classificationLevels[i].setDescription(currentSettings.getHighlyRestrictedDescription());
						classificationLevels[i].setColour("dark-red");
					} else if (i == 1 && currentSettings.getRestrictedName() != null) {
						classificationLevels[i].setName(currentSettings.getRestrictedName());
						classificationLevels[i].setDescription(currentSettings.getRestrictedDescription());
						classificationLevels[i].setColour("orange");
					} else if (i == 2 && currentSettings.getInternalName() != null) {
						classificationLevels[i].setName(currentSettings.getInternalName());
						classificationLevels[i].setDescription(currentSettings.getInternalDescription());
						classificationLevels[i].setColour("blue");
					} else if (i == 3 && currentSettings.getPublicName() != null) {
						classificationLevels[i].setName(currentSettings.getPublicName());
						classificationLevels[i].setDescription(currentSettings.getPublicDescription());
						classificationLevels[i].setColour("green");
					}
					// The link is set in every case, so all four rows appear in
					// getClassificationLevels of this settings row.
					classificationLevels[i].setSettingEntity(currentSettings);
					classificationLevels[i].save();
				}
				currentSettings.save();
			}
		}
	}

}
