/*
 * Checked exception with a fixed message for a failed task cancellation.
 */
package co.uk.dralavan.compliance.exception.task;

public class TaskCancellationException extends Exception
{
    public TaskCancellationException()
    {
        super("Task failed to cancel");
    }
}
