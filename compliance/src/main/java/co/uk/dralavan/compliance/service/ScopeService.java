/*
 * Reads the stored content-scanning scope and reports how much of it has been scanned. The scope
 * comes from the newest ScopeEntity row, whose value selects disabled, enabled everywhere, or a
 * list of spaces stored as ScopeSpaceEntity rows. getScope turns that into a ScopeBaseJson, and
 * inScope tests a space against it. getStatus counts pages by their classificationanalysis content
 * property through CQL searches, and adds the running and last finished scan task from
 * TaskDBService.
 */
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

import jakarta.annotation.Nonnull;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.apache.commons.lang3.EnumUtils;

@Named("scopeService")
public class ScopeService {
    public ScopeService(ActiveObjects activeObjects, SpaceManager spaceManager, CQLSearchService cqlSearchService, TaskDBService taskDBService) {
        this.activeObjects = activeObjects;
        this.spaceManager = spaceManager;
        this.cqlSearchService = cqlSearchService;
        this.taskDBService = taskDBService;
    }

    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final SpaceManager spaceManager;
    @ComponentImport
    private final CQLSearchService cqlSearchService;

    private final TaskDBService taskDBService;

    /**
     * Only the newest row by ID counts. A missing row, or any value other than enabled and spaces,
     * yields DISABLED.
     */
    public ScopeBaseJson getScope() {
        ScopeEntity[] scope = activeObjects.find(ScopeEntity.class, Query.select().order("ID DESC").limit(1));
        if(scope.length == 0) return new ScopeBaseJson(ScopeEnum.DISABLED);

        switch (scope[0].getScope()) {
            case "enabled": return new ScopeBaseJson(ScopeEnum.ENABLED);
            case "spaces":
                List<String> spaces = new ArrayList<>();
                // Reads every ScopeSpaceEntity row, not just rows tied to the newest ScopeEntity.
                // Keys of spaces that no longer exist are dropped, so the list can be shorter than
                // the stored rows.
                activeObjects.stream(ScopeSpaceEntity.class, s -> spaces.add(s.getSpaceKey()));
                spaces.removeIf(sk -> spaceManager.getSpace(sk) == null);
                return new ScopeBaseJson(ScopeEnum.SPACES, spaces);
            default: return new ScopeBaseJson(ScopeEnum.DISABLED);
        }
    }

    /**
     * Matches the stored value to ScopeEnum ignoring case. EnumUtils returns null for a value that
     * names no constant, where getScope falls back to DISABLED.
     */
    public ScopeEnum getScopeState() {
        ScopeEntity[] scope = activeObjects.find(ScopeEntity.class, Query.select().order("ID DESC").limit(1));
        if(scope.length == 0) return ScopeEnum.DISABLED;
        return EnumUtils.getEnumIgnoreCase(ScopeEnum.class, scope[0].getScope());
    }

    /**
     * With no argument the scope is loaded from the database; passing one avoids that read.
     */
    public StatusJson getStatus() {
        return getStatusInternal(null);
    }

    public StatusJson getStatus(ScopeBaseJson scope) {
        return getStatusInternal(scope);
    }

    /**
     * ENABLED, or any state other than DISABLED and SPACES, counts as in scope. For SPACES the key
     * comparison ignores case, and space must be non-null unless the list is empty.
     */
    public boolean inScope(Space space, @Nonnull ScopeBaseJson scope) {
        if(scope.getState().equals(ScopeEnum.DISABLED)) return false;
        if(scope.getState().equals(ScopeEnum.SPACES)) return scope.getSpaces().stream().anyMatch(s -> s.equalsIgnoreCase(space.getKey()));
        return true;
    }

    private StatusJson getStatusInternal(ScopeBaseJson scope) {
        // With more than 250 stored space rows, the counts are skipped and only the flag status is
        // returned. This check uses the stored state even when a scope is passed in, and it counts
        // rows whether or not their spaces still exist.
        if(getScopeState() == ScopeEnum.SPACES && activeObjects.count(ScopeSpaceEntity.class) > 250) {
            return new StatusJson(true);
        }

        if(scope == null) scope = getScope();
        // With nothing to count, the status has zero totals, no running scan and no last status.
        if(scope.getState() == ScopeEnum.DISABLED || (scope.getState() == ScopeEnum.SPACES && scope.getSpaces().isEmpty())) return new StatusJson(0, 0,0, false, null);

        String query = "type = page";
        if(scope.getState() == ScopeEnum.SPACES) {
            // Example: spaces DEV and HR give type = page AND space IN ( "DEV","HR").
            query = query.concat(String.format(" AND space IN ( %s)", scope.getSpaces().stream().map(space -> "\"" + space + "\"").collect(Collectors.joining(","))));
        }
        // Three CQL counts split pages by classificationanalysis.constant: 1 means scanned, 0
        // means edited since its scan, and any other value means unscanned.
        int scanned = cqlSearchService.countContent(query.concat(" AND content.property[classificationanalysis].constant = 1"), SearchContext.builder().build());
        int editedSinceScan = cqlSearchService.countContent(query.concat(" AND content.property[classificationanalysis].constant = 0"), SearchContext.builder().build());
        int unscanned = cqlSearchService.countContent(query.concat(" AND (content.property[classificationanalysis].constant != 1 AND content.property[classificationanalysis].constant != 0)"), SearchContext.builder().build());
        // A scan counts as running when any IN_PROGRESS task has the sensitive-data scan type. The
        // last scan is the latest one that ended as success, success with errors, failed or
        // terminated; its status is null if there is none.
        boolean isScanRunning = taskDBService.getAllTasksByStatuses(TaskStatusEnum.IN_PROGRESS).stream().anyMatch(t -> t.getTaskType() == TaskTypeEnum.SENSITIVE_DATA_SCAN);
        TaskJson lastScan = taskDBService.getLastTaskByTypeAndStatus(TaskTypeEnum.SENSITIVE_DATA_SCAN, TaskStatusEnum.SUCCESS, TaskStatusEnum.SUCCESS_WITH_ERRORS, TaskStatusEnum.FAILED, TaskStatusEnum.TERMINATED);
        TaskStatusEnum lastScanStatus = lastScan != null ? lastScan.getStatus() : null;

        return new StatusJson(scanned, editedSinceScan, unscanned, isScanRunning, lastScanStatus);
    }
}
