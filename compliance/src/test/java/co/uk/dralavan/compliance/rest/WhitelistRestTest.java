/*
 * Checks that whitelist rules hide matching captured text from the admin extraction-results
 * listing, which found() counts. One number is placed on pages in two spaces. Rules scoped to
 * everything, to a space, to a space and page, and to a page alone are then added and removed, and
 * the listed count is checked after each change, including for a page created while a rule is in
 * force.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WhitelistRestTest extends HostTestBase {

    /**
     * Counts the results on the first admin page of up to 20, which is enough for the at most
     * three matches made here.
     */
    private static int found() {
        return get("admin", REST + "/extraction-results/admin?startAt=0&limit=20").json().get("results").size();
    }

    @Test
    void whitelistedTextIsHiddenFromTheSearches() {
        scanForSocialSecurityNumbers();
        long page = createPage("alice", "DEV", "Listed", "<p>123-45-6789</p>");
        long opsPage = createPage("alice", "OPS", "Also listed", "<p>123-45-6789</p>");
        assertEquals(2, found());

        assertEquals(200, call("admin", "POST", REST + "/whitelist", "{\"space\":null,\"page\":null,\"text\":\"123-45-6789\"}").status());
        // A rule with null space and null page hides the text everywhere, including on a page
        // created after the rule.
        assertEquals(0, found());
        long later = createPage("alice", "DEV", "Listed later", "<p>123-45-6789</p>");
        assertEquals(0, found());
        int id = get("admin", REST + "/whitelist").json().get(0).get("id").asInt();
        assertEquals("123-45-6789", get("admin", REST + "/whitelist").json().get(0).get("text").asText());

        assertEquals(200, call("admin", "DELETE", REST + "/whitelist?id=" + id, null).status());
        // Deleting the rule brings back all three results. The result for the page created under
        // the rule was therefore kept and only hidden.
        assertEquals(3, found());

        long ops = get("alice", "/rest/api/content/" + opsPage).json().get("space").get("id").asLong();
        call("admin", "POST", REST + "/whitelist", "{\"space\":" + ops + ",\"page\":null,\"text\":\"123-45-6789\"}");
        // A rule for the OPS space id hides only the OPS page's result and leaves the two DEV
        // results. A space-and-page rule then hides the result of that one DEV page.
        assertEquals(2, found());
        long dev = get("alice", "/rest/api/content/" + page).json().get("space").get("id").asLong();
        call("admin", "POST", REST + "/whitelist", "{\"space\":" + dev + ",\"page\":" + page + ",\"text\":\"123-45-6789\"}");
        assertEquals(1, found());

        // A page-only rule with null space hides the last remaining result. Deleting it by the id
        // it returned brings that one back.
        JsonNode pageRule = call("admin", "POST", REST + "/whitelist", "{\"space\":null,\"page\":" + later + ",\"text\":\"123-45-6789\"}").json();
        assertEquals(0, found());
        call("admin", "DELETE", REST + "/whitelist?id=" + pageRule.get("id").asInt(), null);
        assertEquals(1, found());
    }
}
