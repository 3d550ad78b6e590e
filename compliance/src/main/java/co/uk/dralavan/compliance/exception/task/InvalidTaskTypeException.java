package co.uk.dralavan.compliance.exception.task;

/**
 * Fixed message that does not name the rejected task type.
 */
public class InvalidTaskTypeException extends Exception
{
    public InvalidTaskTypeException()
    {
        super("TaskType is not a valid task type");
    }
}
