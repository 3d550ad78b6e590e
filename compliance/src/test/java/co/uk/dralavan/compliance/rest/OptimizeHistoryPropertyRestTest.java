/*
 * Checks that the optimize-history endpoint compacts a page's classification history by dropping
 * entries that repeat a level.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OptimizeHistoryPropertyRestTest extends HostTestBase {

    @Test
    void repeatedLevelsInAHistoryAreCompacted() {
        get("admin", REST + "/level");
        long page = pageId("alice", "DEV", "Release Notes");
        // Writes three history entries straight into the page property: Restricted twice, then
        // Public, dated 1 to 3. After optimizing, one Restricted entry and the Public entry
        // remain, in that order.
        call("alice", "PUT", "/rest/api/content/" + page + "/property/classificationhistory", "{\"value\":["
                + "{\"name\":\"Restricted\",\"user\":\"alice\",\"colour\":\"orange\",\"date\":1},"
                + "{\"name\":\"Restricted\",\"user\":\"alice\",\"colour\":\"orange\",\"date\":2},"
                + "{\"name\":\"Public\",\"user\":\"alice\",\"colour\":\"green\",\"date\":3}]}");
        assertEquals(200, get("admin", REST + "/optimize-history").status());
        JsonNode history = property(page, "classificationhistory");
        assertEquals(2, history.size());
        assertEquals("Restricted", history.get(0).get("name").asText());
        assertEquals("Public", history.get(1).get("name").asText());
    }
}
