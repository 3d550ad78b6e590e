/*
 * Shows that restrictions set by a level are put back by the enforce endpoints after a user
 * removes them. The page is classified Highly Restricted under a globally controlled list naming
 * one group. It is then opened by writing empty restrictions, and restored first for the DEV space
 * and then globally.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EnforceRestrictionsRestTest extends HostTestBase {

    /**
     * Body for the host's restriction API that empties the users and groups for both read and
     * update, leaving the page open.
     */
    private static final String OPEN = "[{\"operation\":\"read\",\"restrictions\":{\"user\":[],\"group\":[]}},"
            + "{\"operation\":\"update\",\"restrictions\":{\"user\":[],\"group\":[]}}]";

    /**
     * Counts the groups in the page's read restriction as alice sees them. With the list below,
     * the count is 1 while restrictions are enforced and 0 after they are cleared.
     */
    private static int viewRestrictions(long page) {
        return get("alice", "/rest/api/content/" + page).json().get("restrictions").get("read").get("restrictions")
                .get("group").get("results").size();
    }

    @Test
    void removedRestrictionsArePutBack() {
        get("admin", REST + "/level");
        call("admin", "POST", REST + "/global", "{\"restrict\":true,\"restrictGloballyControlled\":true,\"restrictions\":["
                + "{\"name\":\"Highly Restricted\",\"users\":[\"alice\"],\"groups\":[\"developers\"],\"roles\":[]}]}");
        long page = pageId("alice", "DEV", "Database");
        call("alice", "POST", REST + "/classify?pid=" + page + "&lid=0", null);
        assertEquals(1, viewRestrictions(page));

        call("alice", "PUT", "/rest/api/content/" + page + "/restriction", OPEN);
        assertEquals(0, viewRestrictions(page));
        assertEquals(200, get("admin", REST + "/enforce-restrictions?spaceKey=DEV").status());
        assertEquals(1, viewRestrictions(page));

        call("alice", "PUT", "/rest/api/content/" + page + "/restriction", OPEN);
        assertEquals(200, get("admin", REST + "/enforce-restrictions/global").status());
        assertEquals(1, viewRestrictions(page));
    }
}
