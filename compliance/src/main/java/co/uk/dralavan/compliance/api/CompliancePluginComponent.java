/*
 * Contract for a plugin component that reports its name through a single getter.
 */
package co.uk.dralavan.compliance.api;

/**
 * CompliancePluginComponent interface
 *
 */
public interface CompliancePluginComponent {
    String getName();
}
