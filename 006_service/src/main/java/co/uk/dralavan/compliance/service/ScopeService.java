package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.entity.scope.ScopeEntity;
import co.uk.dralavan.compliance.entity.scope.ScopeSpaceEntity;
import co.uk.dralavan.compliance.json.scope.ScopeBaseJson;
import co.uk.dralavan.compliance.json.scope.ScopeEnum;
import co.uk.dralavan.compliance.json.settings.StatusJson;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskStatusEnum;
import co.uk.dralavan.compliance.json.task.TaskTypeEnum;
import co.uk.dralavan.compliance.service.task.TaskDBService;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Named;

import net.java.ao.Query;

@Named("scopeService")
public class ScopeService {
	@ComponentImport
	private final ActiveObjects activeObjects;
	@ComponentImport
	private final SpaceManager spaceManager;
	@ComponentImport
	private final CQLSearchService cqlSearchService;
	private final TaskDBService taskDBService;

	public ScopeService(ActiveObjects activeObjects, SpaceManager spaceManager,
									CQLSearchService cqlSearchService, TaskDBService taskDBService) {
		this.activeObjects = activeObjects;
		this.spaceManager = spaceManager;
		this.cqlSearchService = cqlSearchService;
		this.taskDBService = taskDBService;
	}

	public ScopeBaseJson getScope() {
		// Only the newest scope row by ID counts; older rows are ignored.
		ScopeEntity[] scope = activeObjects.find(ScopeEntity.class, Query.select().order("ID DESC").limit(1));
		if (scope.length == 0) {
			// Scope has not been set, assume scope fully disabled
			return new ScopeBaseJson(ScopeEnum.DISABLED);
		}
		switch (scope[0].getScope()) {
			case "enabled":
				return new ScopeBaseJson(ScopeEnum.ENABLED);
			case "spaces":
				// All stored space keys are used, and keys whose space no longer exists are
				// dropped, which can leave the list empty.
				List<String> spaces = Arrays.stream(activeObjects.find(ScopeSpaceEntity.class))
						.map(ScopeSpaceEntity::getSpaceKey)
						.filter(spaceKey -> spaceManager.getSpace(spaceKey) != null)
						.collect(Collectors.toList());
				return new ScopeBaseJson(ScopeEnum.SPACE, spaces);
			// Any unrecognised value is treated as disabled.
			default:
				return new ScopeBaseJson(ScopeEnum.DISABLED);
		}
	}

	public StatusJson getStatus() {
		return getStatusInternal(null);
	}

	public StatusJson getStatus(ScopeBaseJson scope) {
		return getStatusInternal(scope);
	}

	/**
	 * Whether a given space is in scope or not
	 * @param space the space to check
	 * @param scope the scope to check in
	 * @return true if the space is in scope, false otherwise
	 */
	public boolean inScope(Space space, @Nonnull ScopeBaseJson scope) {
		if (scope.getState().equals(ScopeEnum.DISABLED)) return false;
		if (scope.getState().equals(ScopeEnum.SPACE)) {
			// Keys match case-insensitively; an enabled scope falls through to true.
			return scope.getSpaces().stream().anyMatch(s -> s.equalsIgnoreCase(space.getKey()));
		}
		return true;
	}

	/**
	 * Get the status of a certain scope, or current scope if not provided
	 * @param scope the scope to get status for, null if current scope
	 * @return the JSON object
	 */
	private StatusJson getStatusInternal(ScopeBaseJson scope) {
		// Get the desired scope
		if (scope == null) scope = getScope();
		// If scope is disabled or spaces with no spaces defined return 0
		if (scope.getState() == ScopeEnum.DISABLED || (scope.getState() == ScopeEnum.SPACE && scope.getSpaces().isEmpty())) {
			// Returns before any task lookup, so the result shows no scan running and no last
			// status.
			return new StatusJson(0, 0, 0, false, null);
		}
		// Restrict the query to the scope
		String query = "type = page";
		if (scope.getState() == ScopeEnum.SPACE) {
			query = query.concat(String.format(" AND space IN ( %s)",
					scope.getSpaces().stream()
							.map(space -> "\"" + space.replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
							.collect(Collectors.joining(","))));
		}
		// Work out the end of the last successful scan
		TaskJson lastScanTask = taskDBService.getLastSuccessfulTaskOfType(TaskTypeEnum.SENSITIVE_DATA_SCAN);
		// With no successful scan the epoch is used, so the date filter below always has a value
		// to compare.
		Date endOfLastScan = (lastScanTask == null) ? new Date(0) : lastScanTask.getTimeEnded();
		// Minute precision in the JVM default time zone, so edits within the same minute as the
		// scan end can count on either side.
		String lastScanString = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(endOfLastScan);
		// Page is scanned
		int scanned = cqlSearchService.countContent(query.concat(
				" AND content.property[classificationanalysis].constant = 1"),
				SearchContext.builder().build());
		// Edited since last scan
		int editedSinceScan = cqlSearchService.countContent(query.concat(
				" AND content.property[classificationanalysis].constant = 1" +
						String.format(" AND content.property[classificationanalysis].date <= '%s' AND lastmodified >= '%s'",
						lastScanString, lastScanString)), SearchContext.builder().build());
		// Page has not been scanned
		int unscanned = cqlSearchService.countContent(query.concat(
				" AND content.property[classificationanalysis].constant != 1"),
				SearchContext.builder().build());
		boolean isScanRunning = taskDBService.getAllTasksByStatuses(TaskStatusEnum.IN_PROGRESS).stream()
				.anyMatch(t -> t.getTaskType() == TaskTypeEnum.SENSITIVE_DATA_SCAN);
		// Work out last scan status regardless
		TaskJson lastScan = taskDBService.getLastTaskByTypeAndStatus(TaskTypeEnum.SENSITIVE_DATA_SCAN,
				TaskStatusEnum.SUCCESS, TaskStatusEnum.SUCCESS_WITH_ERRORS, TaskStatusEnum.FAILED,
				TaskStatusEnum.TERMINATED);
		// Unlike lastScanTask, this takes the latest finished scan of any outcome; null when none
		// has finished.
		TaskStatusEnum lastScanStatus = (lastScan != null) ? lastScan.getStatus() : null;
		// Pages edited since the last scan are also in the scanned count, so they are taken out to
		// give only current results, e.g. 120 scanned with 15 edited gives 105 current and 15
		// stale.
		return new StatusJson(scanned-editedSinceScan, editedSinceScan, unscanned, isScanRunning, lastScanStatus);
	}
}
