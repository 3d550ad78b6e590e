/*
 * Fills in the two global default level fields on the newest settings row. It switches global
 * management on when a default level other than -1 is already stored. An empty settings table
 * leaves nothing to change.
 */
package co.uk.dralavan.compliance.entity.AOUpgradeTask;

import co.uk.dralavan.compliance.entity.SettingEntity;
import co.uk.dralavan.compliance.impl.SortByPrimaryKey;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageDefaultLevelGloballyUpgradeTask implements ActiveObjectsUpgradeTask {
	private static final Logger log = LoggerFactory.getLogger(ManageDefaultLevelGloballyUpgradeTask.class);

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("4");
	}

	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		ao.migrate(SettingEntity.class);

		SettingEntity[] existingSettings = ao.find(SettingEntity.class);

		if (existingSettings.length == 0) {
			return;
		}

		// The newest row is the current settings, as everywhere else.
		Arrays.sort(existingSettings, new SortByPrimaryKey());
		SettingEntity settings = existingSettings[existingSettings.length - 1];

		// Nulls are replaced first so that the unboxing comparison further down never meets a
		// null.
		if (settings.getGlobalDefaultLevel() == null) {
			settings.setGlobalDefaultLevel(-1);
			settings.save();
		}

		if (settings.getManageDefaultLevelGlobally() == null) {
			settings.setManageDefaultLevelGlobally(false);
			settings.save();
		}

		// With -1 the flag keeps its value, which is false if it was just filled in. Any other
		// value, for example 2, sets the flag to true.
		if (settings.getGlobalDefaultLevel() == -1) {
			return;
		}

		settings.setManageDefaultLevelGlobally(true);
		settings.save();
	}

}
