/*
 * Checked exception whose message gives the pinged URL in quotes followed by the response code.
 */
package co.uk.dralavan.compliance.exception.task;

public class TaskPingException extends Exception
{
    public TaskPingException(final String url, final int responseCode)
    {
        super(String.format("Failed to ping URL: '%s' %d", url, responseCode));
    }
}
