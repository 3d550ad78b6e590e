/*
 * Decides the plugin's license tier by combining the plugin license from PluginLicenseManager with
 * whether the Confluence instance is licensed for Data Center. getLicense checks, in order:
 * whether a license exists, license errors, a Data Center mismatch between plugin and instance,
 * validity, and finally evaluation versus full. A non-Data Center license whose only error is
 * EXPIRED can still be rated full. That happens when validateExpiredLicense finds this build's
 * release timestamp earlier than the maintenance expiry. The timestamp is read from a bundled
 * properties resource.
 */
package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.service.enumerator.LicenseType;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("complianceLicenseService")
public class ComplianceLicenseService {

    private static final Logger log = LoggerFactory.getLogger(ExtractionService.class);

    @SuppressWarnings("SpringJavaAutowiredFieldsWarningInspection")
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;
    @SuppressWarnings("SpringJavaAutowiredFieldsWarningInspection")
    @ComponentImport
    private final LicenseService licenseService;

    @Inject
    public ComplianceLicenseService(PluginLicenseManager pluginLicenseManager, LicenseService licenseService) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.licenseService = licenseService;
    }

    /**
     * The "timestamp" value is parsed with the pattern stored under "maven.build.timestamp.format"
     * and read as UTC, so both keys must be present in the classpath resource.
     */
    private ZonedDateTime getReleaseDate() throws IOException {
        InputStream is = getClass().getClassLoader().getResourceAsStream("properties-from-pom.properties");
        Properties properties = new Properties();
        properties.load(is);
        String releaseDate = properties.getProperty("timestamp");
        String timestampFormat = properties.getProperty("maven.build.timestamp.format");
        return ZonedDateTime.parse(releaseDate, DateTimeFormatter.ofPattern(timestampFormat).withZone(ZoneId.of("UTC")));
    }

    /**
     * Evaluation and Data Center licenses never qualify; the method also returns false when the
     * release date cannot be read.
     */
    private boolean validateExpiredLicense(final PluginLicense license) {
        if (license.isEvaluation() || license.isDataCenter()) {
            return false;
        }

        // Expired licenses remain usable for releases built before maintenance expiry
        try {
            // This takes the maintenance expiry directly from the Option, so it relies on an
            // expiry being present.
            ZonedDateTime licenseExpiryDate = license.getMaintenanceExpiryZonedDate().get();
            ZonedDateTime pluginReleaseDate = getReleaseDate();
            return pluginReleaseDate.isBefore(licenseExpiryDate);
        } catch (IOException e) {
            log.error("Failed to get release date", e);
            return false;
        }
    }

    public LicenseType getLicense() {
        // Does a license exist?
        if (!pluginLicenseManager.getLicense().isDefined()) {
            return LicenseType.NO_LICENSE;
        }
        PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();

        // DC or Server?
        boolean isConfluenceDCLicensed = licenseService.isLicensedForDataCenter();
        boolean isPluginDCLicensed = pluginLicense.isDataCenter();

        // Is license valid?
        if (pluginLicense.getError().isDefined()) {
            // Only an EXPIRED error with neither side on Data Center reaches the grace check; any
            // other error, or an expired Data Center license, gives NO_LICENSE.
            if (pluginLicense.getError().get().equals(LicenseError.EXPIRED) && !isConfluenceDCLicensed && !isPluginDCLicensed) {
                // The grace path requires both that maintenance has expired and that this build
                // predates that expiry.
                return pluginLicense.isMaintenanceExpired() && validateExpiredLicense(pluginLicense) ? LicenseType.FULL_LICENSE : LicenseType.NO_LICENSE;
            }
            return LicenseType.NO_LICENSE;
        }

        // Is license datacenter compatible with instance datacenter status
        if (isConfluenceDCLicensed != isPluginDCLicensed) {
            return LicenseType.NO_LICENSE;
        }

        // Sanity check
        if (!pluginLicense.isValid()) {
            return LicenseType.NO_LICENSE;
        }

        // Eval or full license?
        return pluginLicense.isEvaluation() ? LicenseType.EVAL_LICENSE : LicenseType.FULL_LICENSE;
    }
}
