/*
 * Holds the two sort directions, ASC and DESC.
 */
package co.uk.dralavan.compliance.json.analysis.search;

public enum SortOrder {
    ASC,
    DESC
}
