/*
 * Checks which web items a user sees on a rendered page, found by their data-key attribute. The
 * byline depends on both the global dataByline setting and the space's classification property.
 * The sidebar item depends on the user's role. The byline test puts back both settings it changes
 * before it ends.
 */
package co.uk.dralavan.compliance.condition;

import co.uk.dralavan.compliance.HostTestBase;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebItemConditionsTest extends HostTestBase {

    /**
     * A plain text match on the page HTML, for example data-key="sensitive-data-byline".
     */
    private static boolean shows(String user, long page, String item) {
        return get(user, "/pages/viewpage.action?pageId=" + page).body().contains("data-key=\"" + item + "\"");
    }

    @Test
    void theBylineFollowsTheSpaceAndTheGlobalSetting() {
        get("admin", REST + "/level");
        long page = pageId("bob", "DEV", "Release Notes");
        assertTrue(shows("bob", page, "sensitive-data-byline"));

        // With the global byline off, bob loses the byline but admin still sees it.
        call("admin", "POST", REST + "/global", "{\"dataByline\":false}");
        assertFalse(shows("bob", page, "sensitive-data-byline"));
        assertTrue(shows("admin", page, "sensitive-data-byline"));
        call("admin", "POST", REST + "/global", "{\"dataByline\":true}");

        // Disabling classification for DEV hides the byline from everyone, admin included. The
        // invalidate-space call follows each property change before the page is checked.
        call("admin", "PUT", "/rest/api/space/DEV/property/dataclassification",
                "{\"value\":{\"enabled\":false,\"restricted\":false,\"force\":false,\"levelRestrictions\":[],\"constantGroups\":[]}}");
        get("admin", REST + "/invalidate-space?spaceKey=DEV");
        assertFalse(shows("bob", page, "sensitive-data-byline"));
        assertFalse(shows("admin", page, "sensitive-data-byline"));
        // Turning classification back on sends version 2, because the space property now exists at
        // version 1.
        call("admin", "PUT", "/rest/api/space/DEV/property/dataclassification", "{\"value\":{\"enabled\":true,"
                + "\"restricted\":false,\"force\":false,\"levelRestrictions\":[],\"constantGroups\":[]},\"version\":{\"number\":2}}");
        get("admin", REST + "/invalidate-space?spaceKey=DEV");
    }

    @Test
    void theSidebarItemIsForAdministratorsAndSpaceAdministrators() {
        get("admin", REST + "/level");
        long page = pageId("bob", "DEV", "Release Notes");
        assertTrue(shows("admin", page, "classification-space-sidebar"));
        assertTrue(shows("carol", page, "classification-space-sidebar"));
        assertFalse(shows("bob", page, "classification-space-sidebar"));
    }
}
