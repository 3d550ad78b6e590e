/*
 * Holds the header schemes BASIC and BEARER stored in external API settings.
 */
package co.uk.dralavan.compliance.json.externalapi;

public enum AuthHeader {
    BASIC,
    BEARER
}
