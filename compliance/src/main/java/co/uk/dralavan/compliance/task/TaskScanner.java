/*
 * Runs one background thread that, once alerted, looks for a single unfinished task this cluster
 * node may start and hands it to the execution service. Other threads call alertScanner and
 * killThread, which set the shared flags under the object's monitor and wake the thread with
 * notifyAll. Those calls only reach a running loop after startThread. Each pass first asks the
 * database whether any task is IN_PROGRESS, and if one is, the scanner goes idle until the next
 * alert. Otherwise it pages through unfinished tasks and starts at most one, re-scanning every
 * five seconds while nothing suitable turns up.
 */
package co.uk.dralavan.compliance.task;

import co.uk.dralavan.compliance.exception.task.TaskExecutionException;
import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskStatusEnum;
import co.uk.dralavan.compliance.json.task.search.TaskSearchFilterJson;
import co.uk.dralavan.compliance.search.SearchResponse;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.service.task.TaskExecutionService;
import co.uk.dralavan.compliance.utils.TaskClusterUtils;

import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskScanner implements Runnable {
	/**
	 * Set by alertScanner and cleared by stopScanning; while it is false the thread blocks in wait
	 * until notified.
	 */
	private boolean readyToScan;
	private static final Logger log = LoggerFactory.getLogger(TaskScanner.class);
	private final TaskDBService taskDBService;
	private final ClusterNodeInformation clusterNodeInformation;
	private final TaskExecutionService taskExecutionService;
	private final TransactionTemplate transactionTemplate;
	/**
	 * Cleared by killThread, or by an interrupt inside runTask; the run loop returns once it sees
	 * it false.
	 */
	private boolean runningThread = true;
	private final Thread thread;

	public TaskScanner(TaskDBService taskDBService, ClusterNodeInformation clusterNodeInformation, TaskExecutionService taskExecutionService, TransactionTemplate transactionTemplate) {
		this.taskDBService = taskDBService;
		this.clusterNodeInformation = clusterNodeInformation;
		this.taskExecutionService = taskExecutionService;
		this.transactionTemplate = transactionTemplate;
		this.thread = new Thread(this);
	}

	public synchronized void alertScanner() {
		log.debug("Scanner was alerted");
		this.readyToScan = true;
		// Also re-arms the running flag, so an alert that lands before the thread has reacted to a
		// kill keeps it going.
		this.runningThread = true;
		notifyAll();
	}

	public void startThread() {
		this.thread.start();
		if(!this.thread.isAlive())
			log.error("Task Scanning Thread failed to start");
	}

	private synchronized void stopScanning() {
		this.readyToScan = false;
	}

	public synchronized void killThread() {
		this.runningThread = false;
		notifyAll();
	}

	@Override
	public synchronized void run() {
		while (runningThread) {
			while (!this.readyToScan) {
				// A kill while waiting for an alert ends the thread.
				if (!runningThread) {
					return;
				}
				try {
					this.wait();
				} catch (InterruptedException e) {
					// An interrupt, e.g. at shutdown, ends the thread with the flag restored.
					Thread.currentThread().interrupt();
					log.error("Task Scanning Thread was interrupted");
					return;
				}
			}
			// Only pick up new work while no task is in progress
			if(noTaskIsRunning()) {
				boolean continueProcessing = processTasks();
				// processTasks returns true only when every page was read without finding a task
				// to hand over, so readyToScan stays set and the list is scanned again after the
				// wait below.
				if (!continueProcessing)
					stopScanning();
			} else {
				// With a task in progress the scanner goes idle until the next alert instead of
				// polling.
				stopScanning();
			}
			try {
				// wait releases the monitor, so an alert or kill during these five seconds wakes
				// the thread early; if runTask restored the interrupt flag, this throws at once
				// and run returns.
				this.wait(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				log.error("Task Scanning Thread was interrupted");
				return;
			}
		}
	}

	private boolean processTasks() {
		// Records the id of the head of the first page, which is the first task of the whole
		// ordered search; -1 means no page has been read yet.
		int firstTaskIdInList = -1;
		String cursor = null;
		boolean hasMore = true;
		while (hasMore) {
			SearchResponse<TaskJson> searchResponse = getUnfinishedTasks(cursor);
			log.debug("No of unfinished tasks: {}", searchResponse.getTotalCount());
			List<TaskJson> tasks = searchResponse.getResults();
			if (tasks.isEmpty()) {
				return false;
			}
			if (firstTaskIdInList == -1)
				firstTaskIdInList = tasks.get(0).getId();
			for (TaskJson task : tasks) {
				log.debug("Now scanning task {}", task.getId());
				boolean taskBelongsToCurrNode = TaskClusterUtils.belongsToCurrNode(task, clusterNodeInformation);
				log.debug("task belongs to curr node {}", taskBelongsToCurrNode);

				// The first exclusive task ends the pass whether or not it was started, so nothing
				// behind it is considered; a non-exclusive task owned by another node is skipped
				// and the search goes on.
				if (task.isExclusiveExecution()) {
					handleExclusiveTask(task, task.getId() == firstTaskIdInList, taskBelongsToCurrNode);
					return false;
				} else if (taskBelongsToCurrNode) {
					handleNonExclusiveTask(task);
					return false;
				}
			}
			cursor = searchResponse.getNext();
			hasMore = cursor != null;
		}
		return true;
	}

	private void handleExclusiveTask(TaskJson task, boolean firstTaskInList, boolean taskBelongsToCurrNode) {
		log.debug("Handling exclusive task {}", task.getId());
		// Example: if task 7 heads the list and task 9 is the first exclusive one, 9 is not
		// started because 9 != 7, and the pass still ends.
		if (firstTaskInList && taskBelongsToCurrNode) {
			if (taskIsNotRunning(task.getId())) {
				runTask(task);
			}
		}
	}

	private void handleNonExclusiveTask(TaskJson task) {
		// Besides the fresh status check, the execution service must not report itself busy;
		// otherwise the task waits for a later pass.
		if (taskIsNotRunning(task.getId()) && !taskExecutionService.isBusy()) {
			runTask(task);
		}
	}

	private void runTask(TaskJson task) {
		try {
			log.debug("Running exclusive task {} in execution service ", task.getId());
			taskExecutionService.runTask(task.getId());
		} catch (TaskExecutionException e) {
			log.error("An error occurred while trying to execute the task {}", e.getMessage());
		} catch (InterruptedException e) {
			this.runningThread = false;
			this.readyToScan = false;
			Thread.currentThread().interrupt();
		}
	}

	private SearchResponse<TaskJson> getUnfinishedTasks(String cursor) {
		TaskSearchFilterJson taskSearchFilter = TaskSearchFilterJson.builder()
				.status(TaskStatusEnum.PENDING, TaskStatusEnum.DELEGATED, TaskStatusEnum.READY_TO_EXECUTE, TaskStatusEnum.IN_PROGRESS).build();
		return this.transactionTemplate
				.execute(() -> taskDBService.searchTasks(50, cursor, taskSearchFilter, true));
	}

	private boolean taskIsNotRunning(int taskId) {
		return !this.transactionTemplate
				.execute(() -> Objects.requireNonNull(taskDBService.getTask(taskId)).getStatus().equals(TaskStatusEnum.IN_PROGRESS));
	}

	private boolean noTaskIsRunning() {
		return this.transactionTemplate.execute(() -> {
			// Asks for just one IN_PROGRESS task; any result means something is running.
			SearchResponse<TaskJson> searchResponse = taskDBService.searchTasks(1, null,
					TaskSearchFilterJson.builder().status(TaskStatusEnum.IN_PROGRESS).build(), true);
			return searchResponse.getResults().isEmpty();
		});
	}
}
