package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.HostTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtractionResultMaintenanceTest extends HostTestBase {

    @Test
    void duplicateAndOrphanResultsAreCountedAndRemoved() throws Exception {
        scanForSocialSecurityNumbers();
        long page = createPage("alice", "DEV", "Kept", "<p>123-45-6789</p>");
        assertEquals(0, get("admin", REST + "/extraction/maintenance").json().asInt());

        try (Connection connection = DriverManager.getConnection(databaseUrl, "sa", "");
             Statement statement = connection.createStatement()) {
            String columns = "EXTRACTION_ENTITY_ID, PAGE_VERSION, SPACE_ID, CAPTURED_TEXT, DETECTION_DATE, ACTIVE, ORIGIN";
            statement.execute("INSERT INTO AO_E5C20A_EXTRACTION_RESULT (PAGE_ID, " + columns + ") SELECT PAGE_ID, " + columns
                    + " FROM AO_E5C20A_EXTRACTION_RESULT WHERE PAGE_ID = " + page);
            statement.execute("INSERT INTO AO_E5C20A_EXTRACTION_RESULT (PAGE_ID, " + columns + ") SELECT 999999, " + columns
                    + " FROM AO_E5C20A_EXTRACTION_RESULT WHERE PAGE_ID = " + page + " LIMIT 1");
        }
        assertTrue(get("admin", REST + "/extraction/maintenance").json().asInt() >= 2);
        assertTrue(call("admin", "POST", REST + "/extraction/maintenance", null).json().asInt() >= 2);
        assertEquals(0, get("admin", REST + "/extraction/maintenance").json().asInt());
        assertEquals(1, results("alice", page).size());
    }
}
