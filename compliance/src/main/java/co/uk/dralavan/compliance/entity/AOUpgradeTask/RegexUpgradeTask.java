/*
 * Revalidates the stored extraction entities against the extractions that ExtractionUtils reads
 * from JSON, as model version 2.
 */
package co.uk.dralavan.compliance.entity.AOUpgradeTask;

import co.uk.dralavan.compliance.utils.ExtractionUtils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegexUpgradeTask implements ActiveObjectsUpgradeTask {
	private static final Logger log = LoggerFactory.getLogger(RegexUpgradeTask.class);

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("2");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		// An IOException from either call is logged and its stack trace printed, not rethrown, so
		// upgrade returns normally even when validation did not complete.
		try {
			ExtractionUtils.validateEntitiesForUpdates(ao, ExtractionUtils.getExtractionsFromJson());
		} catch (IOException e) {
			log.error("Regex Upgrade Task Failed");
			e.printStackTrace();
		}
	}

}
