/*
 * Holds the two outcomes, SUCCESS and FAIL, of an external API reply.
 */
package co.uk.dralavan.compliance.json.externalapi;

public enum ResponseStatus {
    SUCCESS,
    FAIL
}
