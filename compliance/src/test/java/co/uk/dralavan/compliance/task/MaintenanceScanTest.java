/*
 * Checks that analysis maintenance wipes stored results and content properties, then starts a
 * fresh scan under the current scope. After the scope is narrowed to DEV, the OPS page's result
 * and its classificationanalysis property are gone, while the DEV page's number is found again.
 */
package co.uk.dralavan.compliance.task;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaintenanceScanTest extends HostTestBase {

    /**
     * Returns the newest SENSITIVE_DATA_SCAN task by taking the single first result of a search
     * limited to one.
     */
    private static JsonNode newestScan() {
        return call("admin", "POST", REST + "/task/search?limit=1", "{\"taskTypes\":[\"SENSITIVE_DATA_SCAN\"]}").json().get("results").get(0);
    }

    @Test
    void theMaintenanceScanStartsAgainFromNothing() throws Exception {
        scanForSocialSecurityNumbers();
        long customers = pageId("alice", "DEV", "Customer list");
        long outOfScope = createPage("alice", "OPS", "Ops numbers", "<p>555-12-3456</p>");
        assertEquals(List.of("555-12-3456"), results("alice", outOfScope));
        // The scope is narrowed only after the OPS result exists, so that result's removal must
        // come from the maintenance run.
        call("admin", "POST", REST + "/scope", "{\"scope\":\"spaces\",\"spaces\":[\"DEV\"]}");

        assertEquals(200, call("admin", "POST", REST + "/analysis/maintenance", null).status());
        List<String> steps = new ArrayList<>();
        get("admin", REST + "/log").json().forEach(entry -> steps.add(entry.get("message").asText()));
        assertTrue(steps.contains("Maintenance: Deleting Entries"));
        assertTrue(steps.contains("Maintenance: Deleting Content Properties"));
        assertTrue(steps.contains("Maintenance: Running Scan"));

        JsonNode scan = awaitTask(newestScan().get("id").asInt(), "SUCCESS");
        // The scan started by maintenance is marked manual in its params.
        assertTrue(scan.get("paramsJson").asText().contains("\"manual\":true"));
        assertEquals(List.of("321-54-9876"), results("alice", customers));
        assertTrue(results("alice", outOfScope).isEmpty());
        assertNull(property(outOfScope, "classificationanalysis"));
    }
}
