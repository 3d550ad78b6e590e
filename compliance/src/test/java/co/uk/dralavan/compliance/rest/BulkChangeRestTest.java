/*
 * Checks bulk classification of the pages matched by a CQL query. A validate call reports whether
 * the query is valid and how many pages it matches. Execute then classifies every match, including
 * a result set that shrinks while pages are classified.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BulkChangeRestTest extends HostTestBase {

    @Test
    void pagesMatchedByCqlAreClassifiedInBulk() {
        get("admin", REST + "/level");
        // The number of DEV pages from the content API is what the validate count must equal.
        int devPages = get("admin", "/rest/api/content?spaceKey=DEV").json().get("results").size();
        JsonNode valid = call("admin", "POST", REST + "/bulk/validate", "{\"cql\":\"space = DEV\",\"level\":2}").json();
        assertTrue(valid.get("valid").asBoolean());
        assertEquals(devPages, valid.get("count").asInt());

        // The doubled operator makes the query invalid, and a non-empty message is expected.
        JsonNode invalid = call("admin", "POST", REST + "/bulk/validate", "{\"cql\":\"space = = DEV\",\"level\":2}").json();
        assertFalse(invalid.get("valid").asBoolean());
        assertFalse(invalid.get("message").asText().isEmpty());

        // Level 2 is expected to show as Internal on every DEV page, while the OPS Runbook page
        // stays unclassified.
        assertEquals(200, call("admin", "POST", REST + "/bulk/execute", "{\"cql\":\"space = DEV\",\"level\":2}").status());
        get("admin", "/rest/api/content?spaceKey=DEV").json().get("results")
                .forEach(page -> assertEquals("Internal", level(page.get("id").asLong())));
        assertNull(level(pageId("alice", "OPS", "Runbook")));
    }

    @Test
    void pagesThatStopMatchingOnceClassifiedLeaveNoneBehind() {
        get("admin", REST + "/level");
        call("admin", "POST", "/rest/api/space", "{\"key\":\"MANY\",\"name\":\"Many\"}");
        // Creates 200 pages, yet the query matches 201, so the new space already holds one more
        // page.
        for (int i = 0; i < 200; i++) {
            createPage("admin", "MANY", "Page " + i, "<p>x</p>");
        }
        // The query excludes pages named Public. As pages are classified at level 3, they drop out
        // of the matches, and the count of 0 afterwards shows none were left behind.
        String request = "{\"cql\":\"space = MANY AND content.property[classification].name.value != \\\"Public\\\"\",\"level\":3}";
        assertEquals(201, call("admin", "POST", REST + "/bulk/validate", request).json().get("count").asInt());
        assertEquals(200, call("admin", "POST", REST + "/bulk/execute", request).status());
        assertEquals(0, call("admin", "POST", REST + "/bulk/validate", request).json().get("count").asInt());
    }
}
