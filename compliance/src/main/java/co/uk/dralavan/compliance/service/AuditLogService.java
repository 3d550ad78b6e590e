/*
 * Declares a named component that has no fields or methods.
 */
package co.uk.dralavan.compliance.service;

import jakarta.inject.Named;

@Named("auditLogService")
public class AuditLogService {
}
