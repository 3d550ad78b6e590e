/*
 * Immutable holder of one maintenance pass's view of the cluster: the node running the pass, which
 * task-holding nodes are dead or alive, the latest status change time per alive node, and
 * in-progress tasks grouped by elected node. The constructor keeps the given collections as they
 * are, so later changes to them show through the getters.
 */
package co.uk.dralavan.compliance.task.maintenance;

import co.uk.dralavan.compliance.json.task.TaskJson;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskMaintenanceParams {
    private final String currentNodeId;
    private final Set<String> deadNodeIds;
    private final Set<String> aliveNodeIds;

    /**
     * Holds only alive nodes that have a matching task, so a missing key means no such task was
     * found.
     */
    private final Map<String, Date> howLongItHasBeenMap;
    private final Map<String, List<TaskJson>> runningTasksPerNode;

    public TaskMaintenanceParams(String currentNodeId,
                          Set<String> deadNodeIds,
                          Set<String> aliveNodeIds,
                          Map<String, Date> howLongItHasBeenMap,
                          Map<String, List<TaskJson>> runningTasksPerNode) {
        this.currentNodeId = currentNodeId;
        this.deadNodeIds = deadNodeIds;
        this.aliveNodeIds = aliveNodeIds;
        this.howLongItHasBeenMap = howLongItHasBeenMap;
        this.runningTasksPerNode = runningTasksPerNode;
    }

    public String getCurrentNodeId() {
        return currentNodeId;
    }

    public Map<String, Date> getHowLongItHasBeenMap() {
        return howLongItHasBeenMap;
    }

    public Set<String> getAliveNodeIds() {
        return aliveNodeIds;
    }

    public Set<String> getDeadNodeIds() {
        return deadNodeIds;
    }

    public Map<String, List<TaskJson>> getRunningTasksPerNode() {
        return runningTasksPerNode;
    }
}
