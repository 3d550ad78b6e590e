package co.uk.dralavan.compliance.utils.task;

import co.uk.dralavan.compliance.json.task.LogLevelEnum;

import org.slf4j.Logger;

public class TaskLogUtils
{
	private TaskLogUtils()
	{
	}

	/**
	 * Writes a task log message to the logger at the matching level; WARNING goes to warn.
	 */
	public static void addTaskLogForLogger(Logger logger, LogLevelEnum logLevelEnum, String message)
	{
		switch (logLevelEnum)
		{
			case INFO:
				logger.info(message);
				break;
			case WARNING:
				logger.warn(message);
				break;
			case ERROR:
				logger.error(message);
				break;
			case DEBUG:
				logger.debug(message);
				break;
		}
	}
}
