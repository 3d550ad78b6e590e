/*
 * Checks creating, listing, editing and deleting automation rules through the REST API as admin. A
 * rule is listed in a different shape from the one it is sent in, so an edit must rebuild the
 * request from the listing. A rejected edit must leave the stored rule as it was, and a non-admin
 * user is refused.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AutomationRestTest extends HostTestBase {

    @Test
    void administratorsManageRules() {
        int ssn = scanForSocialSecurityNumbers();
        // The rule uses the SSN extraction, is limited to DEV and has four actions.
        String rule = "{\"name\":\"Watch\",\"enabled\":true,\"detectionEnabled\":false,\"extractions\":[" + ssn + "],\"scope\":[\"DEV\"],"
                + "\"actions\":[{\"type\":\"label\",\"label\":\"watched\"},{\"type\":\"email\",\"users\":\"alice\"},"
                + "{\"type\":\"classify\",\"level\":1},{\"type\":\"redact\"}]}";
        int id = call("admin", "POST", REST + "/automation", rule).json().get("id").asInt();
        JsonNode listed = get("admin", REST + "/automation").json().get(0);
        assertEquals("Watch", listed.get("name").asText());
        assertEquals(4, listed.get("actions").size());
        // The listing returns spaces as objects with a key, while the request takes plain keys.
        assertEquals("DEV", listed.get("scope").get(0).get("key").asText());

        // The edit body converts the listed extractions back to ids and the spaces back to keys.
        // The actions are passed on as listed.
        ObjectNode edit = new ObjectMapper().createObjectNode().put("name", "Watched").put("enabled", true).put("detectionEnabled", false);
        ArrayNode extractions = edit.putArray("extractions");
        listed.get("extractions").forEach(extraction -> extractions.add(extraction.get("id").asInt()));
        ArrayNode scope = edit.putArray("scope");
        listed.get("scope").forEach(space -> scope.add(space.get("key").asText()));
        edit.set("actions", listed.get("actions"));
        // The index parameter takes the id returned when the rule was created.
        assertEquals(200, call("admin", "PUT", REST + "/automation?index=" + id, edit.toString()).status());
        JsonNode edited = get("admin", REST + "/automation").json().get(0);
        assertEquals("Watched", edited.get("name").asText());
        for (JsonNode action : edited.get("actions")) {
            if (action.get("type").asText().equals("email")) {
                assertEquals("alice", action.get("users").asText());
            }
        }
        // A deep copy keeps edit unchanged. Its actions are replaced by one action with no type.
        ObjectNode broken = edit.deepCopy().put("name", "Broken");
        broken.putArray("actions").addObject().put("label", "no type");
        // The server answers 500 for the untyped action, yet the stored rule keeps its name, its 4
        // actions and its 1 space.
        assertEquals(500, call("admin", "PUT", REST + "/automation?index=" + id, broken.toString()).status());
        JsonNode kept = get("admin", REST + "/automation").json().get(0);
        assertEquals("Watched", kept.get("name").asText());
        assertEquals(4, kept.get("actions").size());
        assertEquals(1, kept.get("scope").size());

        // Alice is not an administrator, so she gets 401 for both creating and listing rules.
        assertEquals(401, call("alice", "POST", REST + "/automation", rule).status());
        assertEquals(401, get("alice", REST + "/automation").status());
        assertEquals(200, call("admin", "DELETE", REST + "/automation?index=" + id, null).status());
        assertEquals(0, get("admin", REST + "/automation").json().size());
    }
}
