/*
 * Checked exception for a failed external API response, keeping the HTTP status code and raw
 * response body.
 */
package co.uk.dralavan.compliance.exception.externalapi;

import org.apache.http.StatusLine;

public class ExternalAPIResponseException extends Exception
{
    private final int statusCode;
    private final String responseBody;

    public ExternalAPIResponseException(StatusLine statusLine, String responseBody)
    {
        // For example, status 404 with phrase Not Found gives "External API response error: 404
        // Not Found".
        super("External API response error: " + statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
        this.statusCode = statusLine.getStatusCode();
        this.responseBody = responseBody;
    }

    public ExternalAPIResponseException(StatusLine statusLine, String responseBody, String message)
    {
        // The custom message replaces the status text, but the code still comes from the status
        // line.
        super("External API response error: " + message);
        this.statusCode = statusLine.getStatusCode();
        this.responseBody = responseBody;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getResponseBody()
    {
        return responseBody;
    }
}
