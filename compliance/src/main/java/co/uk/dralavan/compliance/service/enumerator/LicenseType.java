/*
 * Names the three license states: none, evaluation and full.
 */
package co.uk.dralavan.compliance.service.enumerator;

public enum LicenseType {
    NO_LICENSE,
    EVAL_LICENSE,
    FULL_LICENSE
}
