/*
 * Checked exception with a fixed message saying the external API is unconfigured or disabled.
 */
package co.uk.dralavan.compliance.exception.externalapi;

public class ExternalAPINotConfiguredException extends Exception
{
    public ExternalAPINotConfiguredException()
    {
        super("External API has not been configured or it has been disabled");
    }
}
