/*
 * Sets the same enabled flag and type on the settings of every current space, walking the space
 * list in batches of 25. It starts at the last offset and steps back to offset 0 with the same
 * offset arithmetic as the CQL bulk task. Each space goes through processSpace, and each batch
 * ends with one progress update in a transaction.
 */
package co.uk.dralavan.compliance.task.tasks;

import co.uk.dralavan.compliance.cache.SpaceSettingsCache;
import co.uk.dralavan.compliance.helper.SpaceHelper;
import co.uk.dralavan.compliance.json.task.LogLevelEnum;
import co.uk.dralavan.compliance.json.task.params.BulkSpaceParams;
import co.uk.dralavan.compliance.service.BulkChangeSpaceService;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.task.TaskRunnable;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.gson.Gson;

import java.util.List;

public class BulkChangeSpaceTask extends TaskRunnable {

	private final BulkChangeSpaceService bulkChangeSpaceService;
	private final SpaceHelper spaceHelper;
	private final SpaceSettingsCache spaceSettingsCache;

	public BulkChangeSpaceTask(TaskDBService taskDBService, int taskId, String params, BulkChangeSpaceService bulkChangeSpaceService, TransactionTemplate transactionTemplate,
			ConfluenceUser user, SpaceHelper spaceHelper, SpaceSettingsCache spaceSettingsCache) {
		super(taskDBService, taskId, params, user, transactionTemplate);
		this.bulkChangeSpaceService = bulkChangeSpaceService;
		this.spaceHelper = spaceHelper;
		this.spaceSettingsCache = spaceSettingsCache;
	}

	@Override
	public void execute() {
		BulkSpaceParams params = new Gson().fromJson(getParamsJson(), BulkSpaceParams.class);

		int totalSpaceCount = spaceHelper.getSpaceCount();
		updateTotalCount(totalSpaceCount); // this is where task total count is set for progress bar

		int limit = 25;
		int start = Math.max(totalSpaceCount - limit, 0);
		boolean more = true;

		// The space settings cache is cleared once, before any space is changed.
		spaceSettingsCache.invalidateCache();
		while (more && !isCancelled()) {
			PageResponse<Space> pageResponse = spaceHelper.getCurrentSpaces(start, limit);

			int successCount = 0;
			List<Space> results = pageResponse.getResults();
			for (Space space : results) {
				if (isCancelled()) {
					break;
				}
				// Success here only means that modifySpaceSettings threw no exception.
				boolean success = processSpace(params, space);
				if (success) {
					successCount++;
				}
			}
			updateProgress(results.size(), successCount, isCancelled());
			more = start > 0;

			// update counts
			if (start - limit < 0) {
				limit = start;
				start = 0;
			} else {
				start -= limit;
			}
		}
	}

	/**
	 * When cancelled, the batch adds only its successes and marks the task skipped, so spaces left
	 * unprocessed after the break are not counted as failed. Otherwise every non-success in the
	 * batch counts as failed.
	 */
	private void updateProgress(int batchSize, int successCount, boolean cancelled) {
		transactionTemplate.execute(() -> {
			taskDBService.incrementSuccessValue(taskId, successCount);
			if (!cancelled) {
				taskDBService.incrementFailedValue(taskId, batchSize - successCount);
			} else {
				taskDBService.updateSkipped(taskId);
			}
			return null;
		});
	}

	private boolean processSpace(BulkSpaceParams params, Space space) {
		try {
			bulkChangeSpaceService.modifySpaceSettings(space.getKey(), params.getEnabled(), params.getType());
			return true;
		} catch (Exception e) {
			// No page is involved, so the page id in the log entry is null.
			addTaskLog(LogLevelEnum.ERROR, e.getMessage(), null, space.getId(), space.getKey());
			return false;
		}
	}
}
