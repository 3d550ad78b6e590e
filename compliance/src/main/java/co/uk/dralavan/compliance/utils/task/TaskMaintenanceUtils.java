package co.uk.dralavan.compliance.utils.task;

import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class TaskMaintenanceUtils
{
	private TaskMaintenanceUtils() {}

	/**
	 * A task matches when either its elected node or its manager node is in the set.
	 */
	private static boolean isRelatedToNodes(Set<String> nodes, TaskJson task)
	{
		return nodes.contains(task.getElectedNode()) || nodes.contains(task.getManagerNode());
	}

	/**
	 * A task times out when it is tied to a dead node and its status has not changed for over two
	 * minutes (120,000 ms).
	 */
	public static boolean isTaskTimedOut(Set<String> deadNodeIds, TaskJson task)
	{
		return isRelatedToNodes(deadNodeIds, task) &&
			DateUtils.longerSince(task.getLastStatusChange().getTime(), TimeUnit.MINUTES.toMillis(2));
	}

	private static boolean isTaskReadyToRun(
			TaskJson	task, Map<String, List<TaskJson>> runningTasksPerNode,
			boolean		topOfQueue, 	boolean allTasksAboveAreParallel)
	{
		if (topOfQueue) // exclusive tasks need no running tasks at all, others only a free elected node
		{
			return	task.isExclusiveExecution() ? runningTasksPerNode.isEmpty()
				:	runningTasksPerNode.getOrDefault(
					task.getElectedNode(), new ArrayList<>()).isEmpty();
		}

		// Below the top of the queue, an exclusive task never runs. A parallel task runs only if
		// every task above it is parallel.
		return !task.isExclusiveExecution() && allTasksAboveAreParallel;
	}

	/**
	 * Collects the elected and manager node IDs of all tasks. A task lacking either node adds null
	 * to the set.
	 */
	public static Set<String> getNodeIdsFromTasks(List<TaskJson> tasks) {
		return tasks.stream()
		.map(task -> Arrays.asList(task.getElectedNode(),
						   task.getManagerNode()))
		.reduce(new HashSet<>(), (acc, partialResults) -> {
			acc.addAll(partialResults);
			return acc;
		}, (set1, set2) -> {
			set1.addAll(set2);
			return set1;
		});
	}

	/*
		A subset of tasks should be checked on alive nodes if the following conditions are met:
			* Related to the alive nodes
				(Since we have the entire list we can just check for the tasks related to the nodes, and ignore the rest)
			* Task is already running OR
			  Task should run in parallel + have all above tasks parallel OR Top of the queue (Current Task is the first of the list)
	 */
	public static boolean shouldBeCheckedOnAliveNodes(Set<String> aliveNodeIds, TaskJson task, Map<String, List<TaskJson>> runningTasksPerNode, boolean topOfQueue, boolean allTasksAboveAreParallel) {
		return isRelatedToNodes(aliveNodeIds, task) && (task.isRunning() ||
			isTaskReadyToRun(task, runningTasksPerNode, topOfQueue, allTasksAboveAreParallel));

	}
}
