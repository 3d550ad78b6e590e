/*
 * Drives the bulk space endpoints over HTTP as different users, and checks the results through the
 * host's space property, the classify endpoint and the space-admin check. The first test lists the
 * spaces, disables classification in all of them with one request, and shows that a later classify
 * leaves the page without a level. It then restores the administrator's space-admin rights through
 * a POST. The second test sets the global setting for new spaces and checks that a space created
 * afterwards follows it.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BulkChangeSpaceRestTest extends HostTestBase {

    /**
     * Reads the enabled flag from the dataclassification property kept on each space, through the
     * host's own REST API. If the property or its value field is absent, Jackson's get returns
     * null and the chain fails with a NullPointerException.
     */
    private static boolean enabled(String space) {
        return get("admin", "/rest/api/space/" + space + "/property/dataclassification").json().get("value").get("enabled").asBoolean();
    }

    @Test
    void anAdministratorChangesEverySpaceAndRecoversSpaceAdministration() {
        get("admin", REST + "/level");
        get("alice", "/pages/viewpage.action?pageId=" + pageId("alice", "DEV", "Database"));
        JsonNode spaces = get("admin", REST + "/bulkChangeSpace/getSpaces").json();
        List<String> keys = new ArrayList<>();
        // Collects every returned space key, so that the reported total can be checked against the
        // number of entries actually returned.
        spaces.get("spaceSettings").forEach(space -> keys.add(space.get("key").asText()));
        assertTrue(keys.containsAll(List.of("DEV", "OPS")));
        assertEquals(keys.size(), spaces.get("total").asInt());

        // The request sends an empty spaceId with type enabled and action false, and the checks
        // below show that it switches off both DEV and OPS rather than one space.
        assertEquals(200, call("admin", "POST", REST + "/bulkChangeSpace/changeSpaces",
                "{\"spaceId\":\"\",\"action\":false,\"type\":\"enabled\"}").status());
        assertFalse(enabled("DEV"));
        assertFalse(enabled("OPS"));
        long page = pageId("alice", "DEV", "Database");
        // The classify status is not checked here; only the outcome matters, which is that the
        // page still has no level.
        call("alice", "POST", REST + "/classify?pid=" + page + "&lid=1", null);
        assertNull(level(page));

        assertEquals("false", get("admin", REST + "/spaceAdmin?spaceKey=OPS").json().get("isSpaceAdmin").asText());
        // Before recovery, the administrator is not space admin of OPS. The recover endpoint
        // answers GET with 405 and acts only on POST, after which isSpaceAdmin reads true.
        assertEquals(405, get("admin", REST + "/bulkChangeSpace/recover-permissions").status());
        assertEquals(200, call("admin", "POST", REST + "/bulkChangeSpace/recover-permissions", null).status());
        assertEquals("true", get("admin", REST + "/spaceAdmin?spaceKey=OPS").json().get("isSpaceAdmin").asText());
    }

    @Test
    void newSpacesFollowTheGlobalSetting() {
        get("admin", REST + "/level");
        call("admin", "POST", REST + "/global", "{\"classificationEnabled\":true,\"classificationEnabledForNewSpaces\":false}");
        assertEquals(200, call("alice", "POST", "/rest/api/space", "{\"key\":\"NEW\",\"name\":\"New\"}").status());
        assertFalse(enabled("NEW"));
    }
}
