/*
 * Checks that global settings, including the restriction list kept for each level, are stored and
 * read back, and that only administrators can change them. It also checks that renaming a level
 * renames the restriction entry that shares its name, keeping that entry's members.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GlobalRestTest extends HostTestBase {

    @Test
    void globalSettingsAreStoredWithTheirRestrictions() {
        get("admin", REST + "/level");
        // One entry for each default level, matched by name; only the first entry names a user, a
        // group and a role.
        String restrictions = "[{\"name\":\"Highly Restricted\",\"users\":[\"alice\"],\"groups\":[\"developers\"],\"roles\":[\"pageCreator\"]},"
                + "{\"name\":\"Restricted\",\"users\":[],\"groups\":[],\"roles\":[]},"
                + "{\"name\":\"Internal\",\"users\":[],\"groups\":[],\"roles\":[]},"
                + "{\"name\":\"Public\",\"users\":[],\"groups\":[],\"roles\":[]}]";
        assertEquals(200, call("admin", "POST", REST + "/global",
                "{\"restrict\":true,\"restrictGloballyControlled\":true,\"restrictions\":" + restrictions + "}").status());

        JsonNode settings = get("admin", REST + "/global").json();
        assertTrue(settings.get("restrict").asBoolean());
        assertTrue(settings.get("restrictGloballyControlled").asBoolean());
        JsonNode first = settings.get("restrictions").get(0);
        assertEquals("alice", first.get("users").get(0).asText());
        assertEquals("developers", first.get("groups").get(0).asText());
        assertEquals("pageCreator", first.get("roles").get(0).asText());

        // alice's change is refused with 401, and restrict still reads true afterwards.
        assertEquals(401, call("alice", "POST", REST + "/global", "{\"restrict\":false}").status());
        assertTrue(get("admin", REST + "/global").json().get("restrict").asBoolean());
    }

    @Test
    void renamingALevelRenamesItsRestriction() {
        get("admin", REST + "/level");
        // Only two entries are sent, and bob is listed on the one at index 1, Restricted.
        call("admin", "POST", REST + "/global", "{\"restrict\":true,\"restrictions\":["
                + "{\"name\":\"Highly Restricted\",\"users\":[],\"groups\":[],\"roles\":[]},"
                + "{\"name\":\"Restricted\",\"users\":[\"bob\"],\"groups\":[],\"roles\":[]}]}");
        // Renaming level 1 to Confidential must also rename the restriction entry at index 1 while
        // keeping bob in it.
        call("admin", "POST", REST + "/level?index=1", "{\"name\":\"Confidential\",\"description\":\"d\",\"colour\":\"orange\"}");
        JsonNode second = get("admin", REST + "/global").json().get("restrictions").get(1);
        assertEquals("Confidential", second.get("name").asText());
        assertEquals("bob", second.get("users").get(0).asText());
    }
}
