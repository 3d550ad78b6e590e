/*
 * Checks a partial task update for consistent fields, throwing IllegalArgumentException at the
 * first rule it breaks and returning normally otherwise.
 */
package co.uk.dralavan.compliance.utils.task;

import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.json.task.TaskStatusEnum;

import jakarta.annotation.Nonnull;

public class TaskVerificationUtils
{
	private TaskVerificationUtils() {}

	public static void verifyTaskUpdate(@Nonnull final TaskJson update)
		throws IllegalArgumentException
	{

		if (update.getId() <= 0) throw new IllegalArgumentException("No ID was given");

		final TaskStatusEnum status = update.getStatus();

		// Fields tied to a state may only come with that state: timeStarted needs IN_PROGRESS,
		// electedNode needs DELEGATED, and timeEnded needs a status that isFinishedStatus accepts.
		if (invalidStatusForField(update.getTimeStarted(), status, TaskStatusEnum.IN_PROGRESS))
			throw new IllegalArgumentException("Time Started was passed without valid status");

		if (invalidStatusForField(update.getElectedNode(), status, TaskStatusEnum.DELEGATED))
			throw new IllegalArgumentException("Elected Node was passed in without delegated status");

		if (status != null && status.equals(TaskStatusEnum.DELEGATED) && update.getElectedNode() == null)
			throw new IllegalArgumentException("Delegated status was passed without elected node");

		if (update.getTimeEnded() != null && (status == null || !TaskStatusEnum.isFinishedStatus(status)))
			throw new IllegalArgumentException("Time Ended was passed with invalid status");

		// A totalCount of 0 skips this check; otherwise it must cover the four counts, so a total
		// of 5 with success 4 and failed 2 is rejected because 6 > 5.
		if (update.getTotalCount() > 0 &&
			update.getTotalCount() < (update.getFailed() + update.getWarning() + update.getSuccess() + update.getSkipped()))
			throw new IllegalArgumentException("counts (warning, success, failed, skipped) are greater than totalCount");
	}


	/**
	 * An absent field always passes; a present one fails when the status is missing or differs
	 * from the expected one.
	 */
	private static boolean invalidStatusForField(final Object field, final TaskStatusEnum status, final TaskStatusEnum expected)
	{
		return field != null &&
			(status == null || !status.equals(expected));
	}
}
