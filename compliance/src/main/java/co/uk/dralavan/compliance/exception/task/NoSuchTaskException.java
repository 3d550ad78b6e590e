/*
 * Checked exception naming the missing task id in its message.
 */
package co.uk.dralavan.compliance.exception.task;

public class NoSuchTaskException extends Exception
{
    public NoSuchTaskException(final int taskId)
    {
        super("Task with id " + taskId + " doesn't exist");
    }
}
