/*
 * Checks per-space settings. A space default level classifies new and copied pages in that space
 * only, a space whose dataclassification property is disabled ignores classify requests, and the
 * space-admin check tells admin from bob. After the space property is written directly,
 * invalidate-space is called before anything relies on the new value.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SpaceSettingRestTest extends HostTestBase {

    @Test
    void theSpaceDefaultClassifiesNewAndCopiedPages() {
        get("admin", REST + "/level");
        // An existing DEV page that is copied into the same space below.
        long unclassified = pageId("alice", "DEV", "Release Notes");
        // Level 2, Internal, becomes the DEV default; OPS has no default, so the page created
        // there has a null level.
        assertEquals(200, call("admin", "POST", REST + "/spaceSetting?spaceKey=DEV", "{\"spaceDefaultLevel\":2}").status());
        assertEquals(2, get("admin", REST + "/spaceSetting?spaceKey=DEV").json().get("spaceDefaultLevel").asInt());

        assertEquals("Internal", level(createPage("alice", "DEV", "Fresh", "<p>new</p>")));
        long copy = call("alice", "POST", "/rest/api/content/" + unclassified + "/copy",
                "{\"destination\":{\"type\":\"space\",\"value\":\"DEV\"}}").json().get("id").asLong();
        assertEquals("Internal", level(copy));
        assertNull(level(createPage("alice", "OPS", "Elsewhere", "<p>ops</p>")));
    }

    @Test
    void aDisabledSpaceIsLeftAlone() {
        get("admin", REST + "/level");
        // Writes the space property with enabled false through the host's API.
        assertEquals(200, call("admin", "PUT", "/rest/api/space/DEV/property/dataclassification",
                "{\"value\":{\"enabled\":false,\"restricted\":false,\"force\":false,\"levelRestrictions\":[],\"constantGroups\":[]}}").status());
        assertEquals(200, get("admin", REST + "/invalidate-space?spaceKey=DEV").status());
        long page = pageId("alice", "DEV", "Database");
        // Classify still answers 200 in the disabled space but sets no level.
        assertEquals(200, call("alice", "POST", REST + "/classify?pid=" + page + "&lid=1", null).status());
        assertNull(level(page));
        // Re-enables DEV, with version 2 following the property version written above, and
        // invalidates the space again.
        call("admin", "PUT", "/rest/api/space/DEV/property/dataclassification", "{\"value\":{\"enabled\":true,"
                + "\"restricted\":false,\"force\":false,\"levelRestrictions\":[],\"constantGroups\":[]},\"version\":{\"number\":2}}");
        get("admin", REST + "/invalidate-space?spaceKey=DEV");

        // admin is a space admin of DEV and bob is not.
        assertEquals("true", get("admin", REST + "/spaceAdmin?spaceKey=DEV").json().get("isSpaceAdmin").asText());
        assertEquals("false", get("bob", REST + "/spaceAdmin?spaceKey=DEV").json().get("isSpaceAdmin").asText());
    }
}
