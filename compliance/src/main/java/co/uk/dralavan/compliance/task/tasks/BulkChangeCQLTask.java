/*
 * Classifies every page matched by the CQL query in the task parameters at one chosen level, and
 * records success and failure counts on the task. execute counts the matches to set the task total
 * and loads the global settings and level list once. It then fetches pages in batches of 50,
 * starting at the last offset and stepping back to offset 0. Each page goes through
 * processPageWithRetry, which calls processPage up to twice. Each batch ends with one progress
 * update. The retry delay and the timing totals are instance fields that grow across all pages of
 * the run.
 */
package co.uk.dralavan.compliance.task.tasks;

import co.uk.dralavan.compliance.json.level.LevelJson;
import co.uk.dralavan.compliance.json.settings.GlobalSettingsJson;
import co.uk.dralavan.compliance.json.settings.SpaceSettingsPropertyJson;
import co.uk.dralavan.compliance.json.task.LogLevelEnum;
import co.uk.dralavan.compliance.json.task.params.BulkChangeCQLParams;
import co.uk.dralavan.compliance.service.ClassificationService;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.task.TaskRunnable;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.gson.Gson;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkChangeCQLTask extends TaskRunnable {

	private final ClassificationService classificationService;
	private final CQLSearchService cqlSearchService;
	private final ConfluenceUser user;
	/**
	 * Extra retry delay in ms, shared by all pages of this run and never reset, so retries late in
	 * a large run wait longer.
	 */
	private long delayTime = 0;
	private long overallTime = 0;
	/**
	 * Millisecond totals summed across all batches and pages, written out only by printTimings.
	 */
	private long timeSpentGettingSpaceSettings = 0;
	private long timeSpentGettingCQLPages = 0;
	private long timeSpentClassifyingPages = 0;
	private long timeSpentUpdatingTask = 0;

	private static final Logger logger = LoggerFactory.getLogger(BulkChangeCQLTask.class);

	public BulkChangeCQLTask(TaskDBService taskDBService, int taskId, String params, ConfluenceUser user, TransactionTemplate transactionTemplate,
			ClassificationService classificationService, CQLSearchService cqlSearchService) {
		super(taskDBService, taskId, params, user, transactionTemplate); // this is the parent taskrunnable class
		this.classificationService = classificationService;
		this.cqlSearchService = cqlSearchService;
		this.user = user;
	}

	@Override
	public void execute() throws InterruptedException {
		long timeStart = System.currentTimeMillis();
		BulkChangeCQLParams params = new Gson().fromJson(getParamsJson(), BulkChangeCQLParams.class);
		// The fixed ORDER BY id keeps the offsets stable between the batch requests. The query is
		// bracketed, so the page filter covers all of it.
		String cql = "type = page AND (" + params.getQuery() + ") ORDER BY id";
		// The total is stored before the level check, so a task that stops on an invalid level
		// still shows its total.
		int totalCount = getTotalCount(cql);
		updateTotalCount(totalCount);

		// Read once and passed to every page, so the whole run uses the same settings and levels.
		GlobalSettingsJson settings = transactionTemplate.execute(classificationService::getSettings); // global settings
		List<LevelJson> levels = transactionTemplate.execute(classificationService::getLevels); // list of classification levels

		int limit = 50;
		// Example with 120 matches: the batches cover offsets 70–119, then 20–69, then 0–19. With
		// 50 or fewer matches, a single batch from offset 0 covers them all.
		int start = Math.max(totalCount - limit, 0); // start at the back
		boolean isMore = true;

		// The level is used as an index into the level list, so it must lie between 0 and
		// levels.size() - 1.
		if (params.getLevel() < 0 || params.getLevel() >= levels.size()) {
			addErrorLog("Level ID in params is invalid");
			return;
		}

		while (isMore && !isCancelled()) {
			long cqlStart = System.currentTimeMillis();
			// Expanding the space makes result.getSpace() usable, and processPage needs its key
			// and id for the settings lookup and for logging.
			PageResponse<Content> response = cqlSearchService.searchContent(cql, new SimplePageRequest(start, limit), Expansion.combine("space"));
			timeSpentGettingCQLPages += System.currentTimeMillis() - cqlStart;

			int successCount = 0;
			int processedCount = 0;
			List<Content> results = response.getResults(); // current batch of pages
			for (Content result : results) {
				if (isCancelled()) {
					break;
				}
				long id = result.getId().asLong();
				Space space = result.getSpace();
				boolean success = processPageWithRetry(params.getLevel(), settings, levels, id, space);
				processedCount++;
				if (success) {
					successCount++;
				}
			}
			long progressStart = System.currentTimeMillis();
			// The cancel flag is read again here, so a batch that was cut short is marked skipped;
			// only its processed pages count as failed.
			updateProgress(processedCount, successCount, isCancelled());
			timeSpentUpdatingTask += System.currentTimeMillis() - progressStart;
			// The batch fetched at offset 0 is the last one.
			isMore = start > 0;

			// update counts
			if (start - limit < 0) {
				limit = start;
				start = 0;
			} else {
				start -= limit;
			}
		}
		overallTime = System.currentTimeMillis() - timeStart;
		printTimings();
	}

	/**
	 * The success and failure counts for one batch are written to the task in a single
	 * transaction.
	 */
	private void updateProgress(int batchSize, int successCount, boolean cancelled) {
		transactionTemplate.execute(() -> {
			taskDBService.incrementSuccessValue(taskId, successCount);
			taskDBService.incrementFailedValue(taskId, batchSize - successCount);
			if (cancelled) {
				taskDBService.updateSkipped(taskId);
			}
			return null;
		});
	}

	/**
	 * Any exception from the settings lookup or the classification is logged against the page and
	 * its space and turned into false, so a failing page does not stop the batch.
	 */
	private boolean processPage(int levelId, GlobalSettingsJson settings, List<LevelJson> levels, long pageId, Space space) {
		try {
			long spaceSettingsStart = System.currentTimeMillis();
			SpaceSettingsPropertyJson spaceSettings = classificationService.getSpaceSettings(space.getKey());
			timeSpentGettingSpaceSettings += System.currentTimeMillis() - spaceSettingsStart;

			long classifyPageStart = System.currentTimeMillis();
			boolean success = classificationService.performClassification(pageId, user, levelId, spaceSettings, levels, settings, false);
			timeSpentClassifyingPages += System.currentTimeMillis() - classifyPageStart;
			if (!success) {
				addTaskLog(LogLevelEnum.ERROR, "Page could not be classified", pageId, space.getId(), space.getKey());
			}
			return success;
		} catch (Exception e) {
			addTaskLog(LogLevelEnum.ERROR, e.getMessage(), pageId, space.getId(), space.getKey());
			return false;
		}
	}

	/**
	 * Retries a failed page once after a pause; an InterruptedException from the sleep leaves
	 * execute without the final timing log.
	 */
	private boolean processPageWithRetry(int levelId, GlobalSettingsJson settings, List<LevelJson> levels, long pageId, Space space) throws InterruptedException {
		boolean success = processPage(levelId, settings, levels, pageId, space);
		if (success) {
			return true;
		}
		// wait then attempt again
		long delay = 200 + delayTime;
		String message = String.format("First attempt failed. attempting to re-classify. delay: %dms", delay);
		addTaskLog(LogLevelEnum.INFO, message, pageId, space.getId(), space.getKey());
		Thread.sleep(delay);
		delayTime += 10; // each later retry waits 10ms longer
		return processPage(levelId, settings, levels, pageId, space);
	}

	private int getTotalCount(String cql) {
		return cqlSearchService.countContent(cql);
	}
	
	private void printTimings() {
		logger.debug("Overall time {}ms", overallTime);
		logger.debug("Time Spent in cql responses {}ms", timeSpentGettingCQLPages);
		logger.debug("Time Spent getting space settings {}ms", timeSpentGettingSpaceSettings);
		logger.debug("Time spent classifying pages {}ms", timeSpentClassifyingPages);
		logger.debug("Time Spent updating progress {}ms", timeSpentUpdatingTask);
	}
}
