/*
 * Gathers the inputs for a task maintenance pass from a list of tasks. Node ids come from those
 * tasks and are split into dead and alive sets by ClusterHelper, and in-progress tasks are grouped
 * by elected node. Then, for each alive node, one database query inside a transaction finds when
 * its latest task changed status. All results are packed into a TaskMaintenanceParams.
 */
package co.uk.dralavan.compliance.task.maintenance;

import co.uk.dralavan.compliance.helper.ClusterHelper;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskStatusEnum;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.utils.StringUtils;
import co.uk.dralavan.compliance.utils.task.TaskMaintenanceUtils;

import com.atlassian.sal.api.transaction.TransactionTemplate;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskMaintenanceParamsFactory {
    private TaskMaintenanceParamsFactory() {
    }

    private static final Logger logger = LoggerFactory.getLogger(TaskMaintenanceParamsFactory.class);

    public static TaskMaintenanceParams initialiseMaintenanceParams(String currentNodeId,
                                                             TaskDBService taskDBService,
                                                             List<TaskJson> tasks,
                                                             ClusterHelper clusterHelper,
                                                             TransactionTemplate transactionTemplate) {
        Map<String, List<TaskJson>> runningTasksPerNode = initialiseRunningTasksPerNode(tasks);
        Set<String> nodeIds = TaskMaintenanceUtils.getNodeIdsFromTasks(tasks);

        printDebugLog("All Node Ids: {}", String.join(",", nodeIds));

        Set<String> deadNodeIds = clusterHelper.getDeadNodeIds(nodeIds);
        printDebugLog("Dead Node Ids: {}", String.join(",", deadNodeIds));

        Set<String> aliveNodeIds = clusterHelper.getRunningNodeIds(nodeIds);
        printDebugLog("Alive Node Ids: {}", String.join(",", aliveNodeIds));

        // This step must follow the alive set, since only alive nodes are queried; each costs one
        // query, e.g. three alive nodes mean three transactions.
        Map<String, Date> howLongItHasBeenMap = initialiseHowLongItHasBeenMap(taskDBService, aliveNodeIds, transactionTemplate);

        return new TaskMaintenanceParams(currentNodeId, deadNodeIds, aliveNodeIds, howLongItHasBeenMap, runningTasksPerNode);
    }

    /**
     * Logs only when debug is enabled; the joined id strings are still built by the caller.
     */
    private static void printDebugLog(final String message, final Object... values) {
        if (logger.isDebugEnabled()) {
            logger.debug(message, values);
        }
    }

    /**
     * Keeps only IN_PROGRESS tasks and groups them by elected node, so a node with no such task
     * has no key. Collectors.groupingBy rejects a null key, so every in-progress task needs an
     * elected node.
     */
    private static Map<String, List<TaskJson>> initialiseRunningTasksPerNode(List<TaskJson> unfinishedTasks) {
        return unfinishedTasks
                .stream()
                .filter(task -> task.getStatus().equals(TaskStatusEnum.IN_PROGRESS))
                .collect(Collectors.groupingBy(TaskJson::getElectedNode));
    }

    @Nullable
    private static Date getHowLongItHasBeenSinceLastChange(TaskDBService taskDBService, String nodeId,
                                                           TransactionTemplate transactionTemplate) {
        // Every listed status counts as a change, so the newest row across running and finished
        // tasks is picked.
        List<TaskStatusEnum> statuses = Arrays.asList(TaskStatusEnum.IN_PROGRESS,
                TaskStatusEnum.CANCELLED,
                TaskStatusEnum.SUCCESS,
                TaskStatusEnum.SUCCESS_WITH_ERRORS,
                TaskStatusEnum.FAILED,
                TaskStatusEnum.TERMINATED);
        List<String> statusStrings = statuses.stream().map(Enum::name).collect(Collectors.toList());
        // The status names are written into the SQL text while the node id is bound as a
        // parameter; descending order with limit 1 returns only the latest row.
        Query query = Query.select()
                .where("ELECTED_NODE = ? AND TASK_STATUS IN " + StringUtils.generateCommaSepListWrappedInBrackets(statusStrings),
                        nodeId)
                .order("LAST_STATUS_CHANGE DESC")
                .limit(1);

        List<TaskJson> tasks = transactionTemplate.execute(() -> taskDBService.runQueryOnTaskTable(query));
        // Returns null when the node has no task in those statuses.
        return tasks.isEmpty() ? null : tasks.get(0).getLastStatusChange();
    }

    private static Map<String, Date> initialiseHowLongItHasBeenMap(TaskDBService taskDBService,
                                                                   Set<String> nodeIds,
                                                                   TransactionTemplate transactionTemplate) {
        Map<String, Date> howLongItHasBeenMap = new HashMap<>();
        for (String nodeId : nodeIds) {
            Date howLongItHasBeen = getHowLongItHasBeenSinceLastChange(taskDBService, nodeId, transactionTemplate);
            // Nodes without a date are left out of the map rather than mapped to null.
            if (howLongItHasBeen != null) {
                howLongItHasBeenMap.put(nodeId, howLongItHasBeen);
            }
        }

        return howLongItHasBeenMap;
    }
}
