/*
 * Checks the per-space statistics endpoint. Pages in space DEV are classified through the classify
 * endpoint, and the counts per classification level are read back and compared, including the
 * count of pages still unclassified. It also checks the reply for all spaces and a refused user.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StatisticsRestTest extends HostTestBase {

    /**
     * Turns one space entry's statistics array into a map from level name to count. A level
     * missing from the reply maps to null, so the int comparisons below fail instead of reading it
     * as zero.
     */
    private static Map<String, Integer> counts(JsonNode space) {
        Map<String, Integer> counts = new HashMap<>();
        space.get("statistics").forEach(level -> counts.put(level.get("classificationLevel").asText(), level.get("count").asInt()));
        return counts;
    }

    @Test
    void classifiedPagesAreCountedPerLevel() {
        get("admin", REST + "/level");
        JsonNode pages = get("carol", "/rest/api/content?spaceKey=DEV").json().get("results");
        for (int i = 0; i < 3; i++) {
            call("alice", "POST", REST + "/classify?pid=" + pages.get(i).get("id").asText() + "&lid=1", null);
        }
        Map<String, Integer> counts = counts(get("carol", REST + "/statistics?spaceKey=DEV").json().get(0));
        assertEquals(3, counts.get("Restricted"));
        assertEquals(0, counts.get("Highly Restricted"));
        assertEquals(0, counts.get("Internal"));
        assertEquals(0, counts.get("Public"));
        // The unclassified pages of DEV are counted as pending, so the expected value is the
        // space's page count minus the three classified above.
        assertEquals(pages.size() - 3, counts.get("Pending Classification"));

        // Level id 3 shows up under Public, just as id 1 showed up under Restricted above.
        call("alice", "POST", REST + "/classify?pid=" + pages.get(3).get("id").asText() + "&lid=3", null);
        assertEquals(1, counts(get("carol", REST + "/statistics?spaceKey=DEV").json().get(0)).get("Public"));

        // Without spaceKey the admin gets a list of two space entries. A user who may not read the
        // statistics gets 403.
        assertEquals(2, get("admin", REST + "/statistics").json().size());
        assertEquals(403, get("bob", REST + "/statistics?spaceKey=DEV").status());
    }
}
