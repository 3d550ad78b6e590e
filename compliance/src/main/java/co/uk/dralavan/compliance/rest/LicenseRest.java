/*
 * Answers GET /license with the add-on's licence state from ComplianceLicenseService, wrapped in
 * LicenseJson. An evaluation or full licence is reported as "true", while no licence or any other
 * value is reported as "none".
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.json.settings.LicenseJson;
import co.uk.dralavan.compliance.service.ComplianceLicenseService;
import co.uk.dralavan.compliance.service.enumerator.LicenseType;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/license")
public class LicenseRest {
    @ComponentImport
    private final LicenseService licenseService;

    private final ComplianceLicenseService complianceLicenseService;

    @Inject
    public LicenseRest(final LicenseService licenseService,
                       final ComplianceLicenseService complianceLicenseService) {
        this.licenseService = licenseService;
        this.complianceLicenseService = complianceLicenseService;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLicense(@Context HttpServletRequest request) {
        // Evaluation and full licences give the same response. Any LicenseType not listed,
        // including null, reaches the final branch and is reported as "none", because ==
        // comparison does not throw on null.
        final LicenseType complianceLicense = complianceLicenseService.getLicense();
         if (complianceLicense == LicenseType.NO_LICENSE) {
            return Response.ok(new LicenseJson("none")).build();
        } else if (complianceLicense == LicenseType.EVAL_LICENSE) {
            return Response.ok(new LicenseJson("true")).build();
        } else if (complianceLicense == LicenseType.FULL_LICENSE) {
             return Response.ok(new LicenseJson("true")).build();
        } else {
            return Response.ok(new LicenseJson("none")).build();
        }
    }
}
