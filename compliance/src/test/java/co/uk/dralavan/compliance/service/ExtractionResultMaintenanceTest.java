/*
 * Checks the count and cleanup done by extraction-result maintenance. After one real result
 * exists, two more rows are inserted straight into the database by copying it. One copy goes onto
 * the same page as a duplicate, and one goes onto another page id as an orphan. The GET count and
 * the POST removal must cover both rows and leave only the original result.
 */
package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.HostTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtractionResultMaintenanceTest extends HostTestBase {

    /**
     * The copied columns leave out PAGE_ID, which each insert supplies as its first parameter.
     */
    private static final String COLUMNS = "EXTRACTION_ENTITY_ID, PAGE_VERSION, SPACE_ID, CAPTURED_TEXT, DETECTION_DATE, ACTIVE, ORIGIN";

    @Test
    void duplicateAndOrphanResultsAreCountedAndRemoved() throws Exception {
        scanForSocialSecurityNumbers();
        long page = createPage("alice", "DEV", "Kept", "<p>123-45-6789</p>");
        assertEquals(0, get("admin", REST + "/extraction/maintenance").json().asInt());

        try (Connection connection = DriverManager.getConnection(databaseUrl, "sa", "");
             PreparedStatement copy = connection.prepareStatement("INSERT INTO AO_E5C20A_EXTRACTION_RESULT (PAGE_ID, " + COLUMNS
                     + ") SELECT ?, " + COLUMNS + " FROM AO_E5C20A_EXTRACTION_RESULT WHERE PAGE_ID = ? LIMIT 1")) {
            // The first copy duplicates the row on the same page. The second goes to page id
            // 999999, which the test treats as belonging to no page.
            for (long copyTo : new long[]{page, 999999}) {
                copy.setLong(1, copyTo);
                copy.setLong(2, page);
                copy.execute();
            }
        }
        assertTrue(get("admin", REST + "/extraction/maintenance").json().asInt() >= 2);
        assertTrue(call("admin", "POST", REST + "/extraction/maintenance", null).json().asInt() >= 2);
        assertEquals(0, get("admin", REST + "/extraction/maintenance").json().asInt());
        assertEquals(1, results("alice", page).size());
    }
}
