/*
 * Checks the three bulk actions on selected sensitive data results: classify, whitelist and
 * redact. Each action is applied to one result from its own OPS page. An unknown action type is
 * refused with 400.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class BulkChangeSensitiveDataRestTest extends HostTestBase {

    private static int found() {
        // Counts only the first page of results, up to 20 of them.
        return get("admin", REST + "/extraction-results/admin?startAt=0&limit=20").json().get("results").size();
    }

    @Test
    void selectedResultsAreClassifiedWhitelistedOrRedacted() {
        scanForSocialSecurityNumbers();
        long classified = createPage("alice", "OPS", "Classified", "<p>111-11-1111</p>");
        long whitelisted = createPage("alice", "OPS", "Whitelisted", "<p>222-22-2222</p>");
        long redacted = createPage("alice", "OPS", "Redacted", "<p>333-33-3333</p>");
        assertEquals(3, found());

        // Level 0 is expected to show as Highly Restricted.
        assertEquals(200, call("admin", "POST", REST + "/bulk-sensitive-data",
                "{\"type\":\"classify\",\"items\":[" + firstResult(classified) + "],\"level\":0}").status());
        assertEquals("Highly Restricted", level(classified));

        assertEquals(200, call("admin", "POST", REST + "/bulk-sensitive-data",
                "{\"type\":\"whitelist\",\"items\":[" + firstResult(whitelisted) + "]}").status());
        // Whitelisting removes that result from the listing, so the count drops from 3 to 2.
        assertEquals(2, found());

        assertEquals(200, call("admin", "POST", REST + "/bulk-sensitive-data",
                "{\"type\":\"redact\",\"items\":[" + firstResult(redacted) + "]}").status());
        // Redacting removes the number from the page's stored body.
        assertFalse(get("alice", "/rest/api/content/" + redacted).json().get("body").get("storage").get("value").asText().contains("333-33-3333"));

        // An unknown type such as burn answers 400.
        assertEquals(400, call("admin", "POST", REST + "/bulk-sensitive-data",
                "{\"type\":\"burn\",\"items\":[" + firstResult(classified) + "]}").status());
    }
}
