/*
 * Lists the three keys TYPE, TEXT and DETECTED that a sort can use.
 */
package co.uk.dralavan.compliance.json.analysis.search;

public enum SensitiveDataSortKey {
    TYPE,
    TEXT,
    DETECTED
}
