/*
 * Checked exception for task execution failures, carrying a caller-supplied message.
 */
package co.uk.dralavan.compliance.exception.task;

public class TaskExecutionException extends Exception
{
    public TaskExecutionException(final String message)
    {
        super(message);
    }
}
