/*
 * Exercises the classify endpoint, which sets a page's level by index, together with the page
 * properties and restrictions that follow from it. With the default list, index 0 is Highly
 * Restricted, 1 Restricted, 2 Internal and 3 Public. Tests that switch on global restrictions or
 * inheritance switch them off again at the end, so later tests start without them.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClassifyRestTest extends HostTestBase {

    /**
     * Restriction entries are matched to levels by name, and only the Highly Restricted entry
     * names anyone: three users, one group and one role. The page test below expects exactly alice
     * and admin as users, so dave and ghost must not appear on the page.
     */
    private static final String LEVEL_0_RESTRICTED = "{\"restrict\":true,\"restrictGloballyControlled\":true,\"restrictions\":["
            + "{\"name\":\"Highly Restricted\",\"users\":[\"alice\",\"dave\",\"ghost\"],\"groups\":[\"developers\"],\"roles\":[\"pageCreator\"]},"
            + "{\"name\":\"Restricted\",\"users\":[],\"groups\":[],\"roles\":[]},"
            + "{\"name\":\"Internal\",\"users\":[],\"groups\":[],\"roles\":[]},"
            + "{\"name\":\"Public\",\"users\":[],\"groups\":[],\"roles\":[]}]}";

    /**
     * Reads the level list as admin before each test; the response is not checked.
     */
    @BeforeEach
    void settings() {
        get("admin", REST + "/level");
    }

    @Test
    void aUserWhoMayEditClassifiesAPage() {
        long page = createPage("alice", "DEV", "Plans", "<p>plans</p>");
        assertEquals(200, call("alice", "POST", REST + "/classify?pid=" + page + "&lid=1", null).status());
        // The classification property stores the level both by name and by index, here Restricted
        // at 1. The history property holds one entry for this single classification and records
        // alice as the user.
        JsonNode classification = property(page, "classification");
        assertEquals("Restricted", classification.get("name").get("value").asText());
        assertEquals(1, classification.get("name").get("index").asInt());
        JsonNode history = property(page, "classificationhistory");
        assertEquals(1, history.size());
        assertEquals("alice", history.get(0).get("user").asText());

        // These are the failure cases: an unknown page id gives 404, bob gives 403 and no user
        // gives 401. None of them change the level, which stays Restricted.
        assertEquals(404, call("alice", "POST", REST + "/classify?pid=999999&lid=1", null).status());
        assertEquals(403, call("bob", "POST", REST + "/classify?pid=" + page + "&lid=2", null).status());
        assertEquals(401, call(null, "POST", REST + "/classify?pid=" + page + "&lid=2", null).status());
        assertEquals("Restricted", level(page));
    }

    @Test
    void aRestrictedLevelSetsThePageRestrictions() {
        // Turns on globally controlled restrictions with the list above before the page exists.
        call("admin", "POST", REST + "/global", LEVEL_0_RESTRICTED);
        long page = createPage("admin", "DEV", "Secrets", "<p>secret</p>");
        // The page is created by admin but classified by alice at index 0, Highly Restricted.
        assertEquals(200, call("alice", "POST", REST + "/classify?pid=" + page + "&lid=0", null).status());

        JsonNode restrictions = get("alice", "/rest/api/content/" + page).json().get("restrictions");
        // Read and update must each carry exactly alice and admin as users, with developers as the
        // first group.
        for (String operation : new String[]{"read", "update"}) {
            Set<String> users = new HashSet<>();
            restrictions.get(operation).get("restrictions").get("user").get("results").forEach(user -> users.add(user.get("username").asText()));
            assertEquals(Set.of("alice", "admin"), users);
            assertEquals("developers", restrictions.get(operation).get("restrictions").get("group").get("results").get(0).get("name").asText());
        }
        // Switches restrictions off again so that other tests do not inherit them.
        call("admin", "POST", REST + "/global", "{\"restrict\":false}");
    }

    @Test
    void aRestrictedLevelWithNoRestrictionListIsStillApplied() {
        // No restrictions field is sent, and the next line also clears the stored column.
        // Classifying therefore runs with restriction switched on but no list at all, and it must
        // still answer 200 and set the level.
        call("admin", "POST", REST + "/global", "{\"restrict\":true,\"restrictGloballyControlled\":true}");
        sql("UPDATE AO_E5C20A_SETTINGS SET RESTRICTIONS = NULL");
        long page = createPage("alice", "DEV", "Open plans", "<p>plans</p>");
        assertEquals(200, call("alice", "POST", REST + "/classify?pid=" + page + "&lid=1", null).status());
        assertEquals("Restricted", level(page));
        call("admin", "POST", REST + "/global", "{\"restrict\":false}");
    }

    @Test
    void inheritClassifiesTheChildren() {
        // With inherit on, classifying Architecture at index 2 also sets Internal on Database and
        // Messaging, which this test treats as its children.
        call("admin", "POST", REST + "/global", "{\"inherit\":true}");
        long parent = pageId("alice", "DEV", "Architecture");
        assertEquals(200, call("alice", "POST", REST + "/classify?pid=" + parent + "&lid=2", null).status());
        assertEquals("Internal", level(parent));
        assertEquals("Internal", level(pageId("alice", "DEV", "Database")));
        assertEquals("Internal", level(pageId("alice", "DEV", "Messaging")));

        // With inherit off, reclassifying the parent to Restricted leaves the child at its earlier
        // Internal level.
        call("admin", "POST", REST + "/global", "{\"inherit\":false}");
        assertEquals(200, call("alice", "POST", REST + "/classify?pid=" + parent + "&lid=1", null).status());
        assertEquals("Restricted", level(parent));
        assertEquals("Internal", level(pageId("alice", "DEV", "Database")));
    }
}
