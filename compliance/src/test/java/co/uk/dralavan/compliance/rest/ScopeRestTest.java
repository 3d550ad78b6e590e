/*
 * Checks that the scope setting drops repeated space keys while keeping their first order, rejects
 * an unknown scope value, and can be changed only by an administrator.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScopeRestTest extends HostTestBase {

    @Test
    void theScopeIsStoredWithoutRepeatedSpaces() {
        get("admin", REST + "/level");
        // DEV is sent twice, and the stored list holds DEV followed by OPS.
        assertEquals(200, call("admin", "POST", REST + "/scope", "{\"scope\":\"spaces\",\"spaces\":[\"DEV\",\"OPS\",\"DEV\"]}").status());
        JsonNode scope = get("admin", REST + "/scope").json();
        assertEquals("spaces", scope.get("scope").asText());
        assertEquals(2, scope.get("spaces").size());
        assertEquals("DEV", scope.get("spaces").get(0).asText());
        assertEquals("OPS", scope.get("spaces").get(1).asText());

        // galaxy is not a valid scope and gives 400, and alice is refused with 401; neither
        // request changes the stored scope.
        assertEquals(400, call("admin", "POST", REST + "/scope", "{\"scope\":\"galaxy\",\"spaces\":[]}").status());
        assertEquals(401, call("alice", "POST", REST + "/scope", "{\"scope\":\"enabled\",\"spaces\":[]}").status());
        assertEquals("spaces", get("admin", REST + "/scope").json().get("scope").asText());
    }
}
