/*
 * Checks that saving a page scans it for social security numbers. The tests cover edits, deletion,
 * moves between spaces and the scan scope. They also follow how the status counts of scanned,
 * edited and unscanned pages change.
 */
package co.uk.dralavan.compliance.listener;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnalysisListenerTest extends HostTestBase {

    @Test
    void pagesAreScannedWhenTheyAreSaved() {
        scanForSocialSecurityNumbers();
        // Both numbers are expected, in the order they appear on the page.
        long page = createPage("alice", "DEV", "People", "<p>123-45-6789 and 987-65-4321</p>");
        assertEquals(List.of("123-45-6789", "987-65-4321"), results("bob", page));
        assertEquals(1, property(page, "classificationanalysis").get("constant").asInt());

        // Saving version 2 with only one number leaves one active result, and that result points
        // at version 2.
        call("alice", "PUT", "/rest/api/content/" + page, "{\"version\":{\"number\":2},\"body\":{\"storage\":{\"value\":\"<p>123-45-6789</p>\"}}}");
        JsonNode active = get("bob", REST + "/analysis/page?pid=" + page).json();
        assertEquals(1, active.size());
        assertEquals("123-45-6789", active.get(0).get("text").asText());
        assertEquals(2, active.get(0).get("page").get("version").asInt());

        // Deleting the page leaves no results for it.
        call("alice", "DELETE", "/rest/api/content/" + page, null);
        assertTrue(results("alice", page).isEmpty());
    }

    @Test
    void theScopeDecidesWhichSpacesAreScanned() {
        scanForSocialSecurityNumbers();
        // With the scope limited to DEV, a page created in OPS gets no results.
        call("admin", "POST", REST + "/scope", "{\"scope\":\"spaces\",\"spaces\":[\"DEV\"]}");
        assertTrue(results("alice", createPage("alice", "OPS", "Ops people", "<p>555-55-5555</p>")).isEmpty());

        long page = createPage("alice", "DEV", "Movers", "<p>111-22-3333</p>");
        assertEquals(List.of("111-22-3333"), results("alice", page));
        long opsHome = pageId("alice", "OPS", "Operations Home");
        // Moving the DEV page under the OPS home page changes the space its existing result
        // reports to OPS.
        call("alice", "PUT", "/rest/api/content/" + page + "/move/append/" + opsHome, null);
        assertEquals("OPS", get("alice", REST + "/analysis/page?pid=" + page).json().get(0).get("space").get("key").asText());
    }

    @Test
    void theStatusCountsScannedEditedAndUnscannedPages() {
        scanForSocialSecurityNumbers();
        JsonNode before = get("admin", REST + "/settings/status").json();
        long page = createPage("alice", "DEV", "Counted", "<p>none</p>");
        JsonNode after = get("admin", REST + "/settings/status").json();
        // A new page adds one to scanned and leaves unscanned unchanged.
        assertEquals(before.get("scanned").asInt() + 1, after.get("scanned").asInt());
        assertEquals(before.get("unscanned").asInt(), after.get("unscanned").asInt());

        // With real-time scanning off, the edit is not rescanned. The page leaves scanned (minus
        // 1) and joins editedSinceScan (plus 1).
        call("admin", "POST", REST + "/settings", "{\"realTime\":false,\"scheduled\":false,\"actingUser\":\"admin\"}");
        call("alice", "PUT", "/rest/api/content/" + page, "{\"version\":{\"number\":2},\"body\":{\"storage\":{\"value\":\"<p>new</p>\"}}}");
        JsonNode edited = get("admin", REST + "/settings/status").json();
        assertEquals(after.get("scanned").asInt() - 1, edited.get("scanned").asInt());
        assertEquals(after.get("editedSinceScan").asInt() + 1, edited.get("editedSinceScan").asInt());
    }
}
