/*
 * Checked exception signalling params JSON invalid for a task type.
 */
package co.uk.dralavan.compliance.exception.task;

public class InvalidParamsException extends Exception
{
    public InvalidParamsException()
    {
        super("ParamsJson is invalid for the given task type");
    }
}
