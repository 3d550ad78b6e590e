/*
 * Runs a background thread that, once alerted, keeps paging through PENDING tasks whose manager
 * node is this cluster node. It passes each one to the delegation service together with the
 * scanner. Each task is handled in its own transaction under a cluster lock named from the task
 * id, so only the node holding that lock delegates it. readyToDelegate is cleared only by
 * killThread, so after the first alert the thread keeps polling. It pauses five seconds after an
 * empty page and 150 milliseconds after each complete pass.
 */
package co.uk.dralavan.compliance.task.delegation;

import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskStatusEnum;
import co.uk.dralavan.compliance.json.task.search.TaskSearchFilterJson;
import co.uk.dralavan.compliance.search.SearchResponse;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.task.TaskScanner;
import co.uk.dralavan.compliance.utils.task.TaskDBServiceUtils;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskDelegator implements Runnable {
	private boolean readyToDelegate;
	private static final Logger log = LoggerFactory.getLogger(TaskDelegator.class);
	private final TaskDelegationService taskDelegationService;
	private final TaskDBService taskDBService;
	private boolean runningThread = true;
	private final TransactionTemplate transactionTemplate;
	private final ClusterNodeInformation clusterNodeInformation;
	private final ClusterLockService clusterLockService;
	private final TaskScanner taskScanner;
	/**
	 * Prefix of the per-task lock name; task 42 locks TASK_DELEGATOR_CLUSTER_LOCK_42.
	 */
	private static final String TASK_DELEGATOR_CLUSTER_LOCK = "TASK_DELEGATOR_CLUSTER_LOCK_";
	private final Thread thread;

	public TaskDelegator(TaskDelegationService taskDelegationService,
						 TaskDBService taskDBService,
						 TransactionTemplate transactionTemplate,
						 ClusterNodeInformation clusterNodeInformation,
						 ClusterLockService clusterLockService,
						 TaskScanner taskScanner) {
		this.taskDelegationService = taskDelegationService;
		this.taskDBService = taskDBService;
		this.transactionTemplate = transactionTemplate;
		this.clusterNodeInformation = clusterNodeInformation;
		this.clusterLockService = clusterLockService;
		this.taskScanner = taskScanner;
		this.thread = new Thread(this);
	}

	/**
	 * Clears both flags and wakes the thread, which then stops.
	 */
	public synchronized void killThread() {
		readyToDelegate = false;
		runningThread = false;
		notifyAll();
	}

	public synchronized void alertDelegator() {
		log.debug("Alerted delegator");
		this.readyToDelegate = true;
		notifyAll();
	}

	public void startThread() {
		this.thread.start();
		if(!this.thread.isAlive())
			log.error("Task Delegation Thread failed to start");
	}

	@Override
	public synchronized void run() {
		while (runningThread) {
			while (!readyToDelegate) {
				if (!runningThread) {
					return;
				}
				try {
					this.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					log.error("Task Delegation Thread was interrupted");
					return;
				}
			}
			try {
				String cursor = null;
				do {
					SearchResponse<TaskJson> searchResponse = getAssignedTasks(cursor, 50);
					if (searchResponse.getResults().isEmpty()) {
						// An empty page parks the thread for up to five seconds and releases the
						// monitor so an alert or kill can wake it; the forEach below then does
						// nothing.
						this.wait(5000);
					}
					searchResponse.getResults().forEach(this::processTask);
					cursor = searchResponse.getNext();
				} while (cursor != null);
				// Short pause between full passes; since readyToDelegate stays true, the next pass
				// follows straight after.
				this.wait(150);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				log.error("Task Delegation Thread was interrupted");
				// killThread clears both flags, so the outer loop exits once this catch completes.
				killThread();
			}
		}

	}

	private void processTask(TaskJson taskJson) {
		this.transactionTemplate.execute(() -> {
			ClusterLock lock = clusterLockService.getLockForName(TASK_DELEGATOR_CLUSTER_LOCK + taskJson.getId());
			log.debug("Delegating Task {}", taskJson.getId());
			// When another holder has the lock, the task is skipped for this pass and is tried
			// again only if a later search still returns it.
			if(!lock.tryLock()) {
				log.error("Another node is trying to delegate this task");
				return null;
			}
			try {
				// Any exception from delegation is logged and swallowed so the rest of the page is
				// still processed; the lock is released only on the path that acquired it.
				taskDelegationService.delegateTask(taskJson.getId(), taskScanner);
			} catch (Exception e) {
				log.error("An error occurred while delegating the task {}", e.getMessage());
			} finally {
				lock.unlock();
			}
			return null;
		});
	}

	private SearchResponse<TaskJson> getAssignedTasks(String cursor, int limit) {
		// Without cluster information the filter falls back to
		// TaskDBServiceUtils.NO_CLUSTER_IDENTIFIER as the manager node.
		String managerNode = clusterNodeInformation == null ? TaskDBServiceUtils.NO_CLUSTER_IDENTIFIER : clusterNodeInformation.getAnonymizedNodeIdentifier();
		return this.transactionTemplate.execute(() -> taskDBService.searchTasks(
				limit,
				cursor,
				TaskSearchFilterJson.builder().managerNode(managerNode).status(TaskStatusEnum.PENDING).build(),
				true
		));
	}
}
