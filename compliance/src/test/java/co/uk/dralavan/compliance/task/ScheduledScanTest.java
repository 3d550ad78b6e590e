/*
 * Triggers the scheduled-scan job by hand, first with the scheduled setting off and then with it
 * on. With the setting off, the job itself succeeds but the scan task it creates fails and no
 * results appear. With it on, the scan succeeds, finds the DEV page's number and sets its
 * classificationanalysis property. The stored result's origin is then read straight from the
 * database.
 */
package co.uk.dralavan.compliance.task;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScheduledScanTest extends HostTestBase {

    /**
     * Returns the newest SENSITIVE_DATA_SCAN task by taking the single first result of a search
     * limited to one.
     */
    private static JsonNode newestScan() {
        return call("admin", "POST", REST + "/task/search?limit=1", "{\"taskTypes\":[\"SENSITIVE_DATA_SCAN\"]}").json().get("results").get(0);
    }

    @Test
    void theScheduledScanRunsOnlyWhenItIsOn() throws Exception {
        scanForSocialSecurityNumbers();
        long customers = pageId("alice", "DEV", "Customer list");
        call("admin", "POST", REST + "/settings", "{\"realTime\":false,\"scheduled\":false,\"actingUser\":\"admin\"}");
        // The job reports SUCCESS even when scheduling is off; the refusal shows only in the scan
        // task's FAILED status.
        assertEquals("SUCCESS", call("admin", "POST", "/rest/host/jobs/compliance-scheduled-scan-job", null).json().get("outcome").asText());
        awaitTask(newestScan().get("id").asInt(), "FAILED");
        assertTrue(results("alice", customers).isEmpty());

        call("admin", "POST", REST + "/settings", "{\"realTime\":false,\"scheduled\":true,\"actingUser\":\"admin\"}");
        call("admin", "POST", "/rest/host/jobs/compliance-scheduled-scan-job", null);
        JsonNode scan = awaitTask(newestScan().get("id").asInt(), "SUCCESS");
        assertTrue(scan.get("success").asInt() > 0);
        assertEquals(List.of("321-54-9876"), results("alice", customers));
        assertEquals(1, property(customers, "classificationanalysis").get("constant").asInt());
        List<String> origins = new ArrayList<>();
        // ORIGIN is read directly from the table over JDBC. The list must hold exactly one row
        // marked scheduled, so the scan stored no second copy.
        try (Connection connection = DriverManager.getConnection(databaseUrl, "sa", "");
             PreparedStatement statement = connection.prepareStatement("SELECT ORIGIN FROM AO_E5C20A_EXTRACTION_RESULT WHERE PAGE_ID = ?")) {
            statement.setLong(1, customers);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    origins.add(rows.getString(1));
                }
            }
        }
        assertEquals(List.of("scheduled"), origins);
    }
}
