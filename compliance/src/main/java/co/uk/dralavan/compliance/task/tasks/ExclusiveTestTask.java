/*
 * Minimal task with no parameters that writes one INFO task log entry and one application log
 * line, showing that a task of this kind was run and could write to its log.
 */
package co.uk.dralavan.compliance.task.tasks;

import co.uk.dralavan.compliance.json.task.LogLevelEnum;
import co.uk.dralavan.compliance.service.task.TaskDBService;
import co.uk.dralavan.compliance.task.TaskRunnable;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExclusiveTestTask extends TaskRunnable {

	private static final Logger logger = LoggerFactory.getLogger(ExclusiveTestTask.class);

	public ExclusiveTestTask(TaskDBService taskDBService, int taskId, ConfluenceUser actingUser, TransactionTemplate transactionTemplate) {
		// Null is passed for the parameters because execute never reads them.
		super(taskDBService, taskId, null, actingUser, transactionTemplate);
	}

	@Override
	public void execute() throws InterruptedException {
		addTaskLog(LogLevelEnum.INFO, "Test Log was added successfully", null, null, null);
		logger.info("Exclusive Test Task was run successfully");
	}
}
