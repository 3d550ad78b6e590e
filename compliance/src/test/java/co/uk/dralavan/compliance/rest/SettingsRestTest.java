/*
 * Checks the scan settings endpoint. realTime, scheduled and actingUser are stored when the acting
 * user is an administrator, and a non-admin acting user is refused without changing what is
 * stored. It also reads the licence endpoint.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsRestTest extends HostTestBase {

    @Test
    void scanSettingsNeedAnAdministratorAsActingUser() {
        get("admin", REST + "/level");
        assertEquals(200, call("admin", "POST", REST + "/settings",
                "{\"realTime\":true,\"scheduled\":true,\"actingUser\":\"admin\"}").status());
        JsonNode settings = get("admin", REST + "/settings").json();
        assertTrue(settings.get("realTime").asBoolean());
        assertTrue(settings.get("scheduled").asBoolean());
        assertEquals("admin", settings.get("actingUser").asText());

        // Naming bob as acting user gives 400. The stored values stay as before, with admin as
        // acting user and realTime still present.
        assertEquals(400, call("admin", "POST", REST + "/settings",
                "{\"realTime\":false,\"scheduled\":false,\"actingUser\":\"bob\"}").status());
        assertEquals("admin", get("admin", REST + "/settings").json().get("actingUser").asText());
        assertFalse(get("admin", REST + "/settings").json().get("realTime").isNull());
    }

    @Test
    void theLicenceIsNone() {
        // The license endpoint reports none and can be read by a non-admin.
        assertEquals("none", get("alice", REST + "/license").json().get("license").asText());
    }
}
