/*
 * Checks the draft-level endpoint and the label path that classify pages when they are published
 * or created. A level stored for a draft is applied when the draft becomes a current page. A label
 * naming a level classifies a new page and is then removed, while a label that only shares its
 * prefix is kept.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DraftRestTest extends HostTestBase {

    @Test
    void theLevelChosenInTheEditorClassifiesThePublishedPage() {
        get("admin", REST + "/level");
        // Creates a draft through the host's content API. Its id keys the draft-level endpoint,
        // sent as draftId when storing and as shareId when reading back.
        long draft = call("alice", "POST", "/rest/api/content", "{\"type\":\"page\",\"status\":\"draft\",\"title\":\"Draft\","
                + "\"space\":{\"key\":\"DEV\"},\"body\":{\"storage\":{\"value\":\"<p>d</p>\"}}}").json().get("id").asLong();
        // bob may not set a level on alice's draft and gets 403; alice then stores level 0.
        assertEquals(403, call("bob", "POST", REST + "/drafts", "{\"draftId\":" + draft + ",\"level\":3}").status());
        assertEquals(200, call("alice", "POST", REST + "/drafts", "{\"draftId\":" + draft + ",\"level\":0}").status());
        assertEquals(0, get("alice", REST + "/drafts?shareId=" + draft).json().get("level").asInt());

        // Setting the status to current publishes the draft. This applies the stored level 0,
        // Highly Restricted, and leaves the page with no labels.
        JsonNode page = call("alice", "PUT", "/rest/api/content/" + draft, "{\"status\":\"current\"}").json();
        assertEquals("current", page.get("status").asText());
        assertEquals(0, page.get("metadata").get("labels").get("results").size());
        assertEquals("Highly Restricted", level(draft));

        // An unknown draft id is rejected with 400 when storing a level and with 404 when reading
        // one.
        assertEquals(400, call("alice", "POST", REST + "/drafts", "{\"draftId\":999999,\"level\":0}").status());
        assertEquals(404, get("alice", REST + "/drafts?shareId=999999").status());
    }

    @Test
    void aLabelThatOnlyStartsLikeALevelStaysOnTheNewPage() {
        get("admin", REST + "/level");
        // Of the two labels, only classification-1 names a level. It classifies the page as
        // Restricted, index 1, and is removed, while classification-policy, which shares the
        // prefix, stays.
        long page = call("alice", "POST", "/rest/api/content", "{\"type\":\"page\",\"title\":\"Policy\",\"space\":{\"key\":\"DEV\"},"
                + "\"body\":{\"storage\":{\"value\":\"<p>p</p>\"}},\"metadata\":{\"labels\":[{\"name\":\"classification-policy\"},"
                + "{\"name\":\"classification-1\"}]}}").json().get("id").asLong();
        assertEquals("Restricted", level(page));
        JsonNode labels = get("alice", "/rest/api/content/" + page).json().get("metadata").get("labels").get("results");
        assertEquals(1, labels.size());
        assertEquals("classification-policy", labels.get(0).get("name").asText());
    }
}
