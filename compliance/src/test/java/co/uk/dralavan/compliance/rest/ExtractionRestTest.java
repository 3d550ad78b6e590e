/*
 * Covers the extraction-pattern endpoints. Administrators list, create, enable, rename and delete
 * patterns, and any user can verify a regular expression against text. Patterns are found by name
 * through the list endpoint, and the ids from that list drive the status, update and delete calls.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtractionRestTest extends HostTestBase {

    /**
     * Returns the first listed pattern whose name matches exactly, or null if none does. The list
     * is fetched as alice, so it is readable without administrator rights.
     */
    private static JsonNode pattern(String name) {
        for (JsonNode extraction : get("alice", REST + "/extraction").json()) {
            if (extraction.get("name").asText().equals(name)) {
                return extraction;
            }
        }
        return null;
    }

    @Test
    void administratorsManagePatterns() {
        // The system-defined External Detection pattern starts disabled, and the
        // external-detection endpoint returns its id.
        JsonNode external = pattern("External Detection");
        assertTrue(external.get("sysDefined").asBoolean());
        assertFalse(external.get("enabled").asBoolean());
        assertFalse(pattern("Email Address").get("enabled").asBoolean());
        assertEquals(external.get("id").asInt(), get("admin", REST + "/extraction/external-detection").json().asInt());

        // PUT creates a new pattern, which starts disabled. After Java and JSON unescaping, the
        // server receives \d{3}-\d{2}-\d{4}.
        assertEquals(200, call("admin", "PUT", REST + "/extraction",
                "{\"name\":\"SSN\",\"description\":\"d\",\"icon\":\"id\",\"regEx\":\"\\\\d{3}-\\\\d{2}-\\\\d{4}\"}").status());
        int id = pattern("SSN").get("id").asInt();
        assertEquals(200, call("admin", "POST", REST + "/extraction/status?id=" + id + "&status=true", null).status());
        assertTrue(pattern("SSN").get("enabled").asBoolean());
        // Update is a POST with the id in the index parameter. The id is kept, so the renamed
        // pattern is found under the same id.
        assertEquals(200, call("admin", "POST", REST + "/extraction?index=" + id,
                "{\"name\":\"Social security\",\"description\":\"d\",\"icon\":\"id\",\"regEx\":\"\\\\d{3}-\\\\d{2}-\\\\d{4}\"}").status());
        assertEquals(id, pattern("Social security").get("id").asInt());
        assertEquals(200, call("admin", "DELETE", REST + "/extraction?index=" + id, null).status());
        assertNull(pattern("Social security"));
        // Creating a pattern as alice is refused with 401.
        assertEquals(401, call("alice", "PUT", REST + "/extraction", "{\"name\":\"X\",\"description\":\"d\",\"icon\":\"id\",\"regEx\":\"x\"}").status());
    }

    @Test
    void anyUserVerifiesAPattern() {
        // Verify returns every match under results, in the order the matches appear in the text.
        JsonNode verified = call("alice", "POST", REST + "/extraction/verify",
                "{\"pattern\":\"\\\\d{3}-\\\\d{2}-\\\\d{4}\",\"text\":\"a 123-45-6789 b 987-65-4321\"}").json();
        assertEquals("123-45-6789", verified.get("results").get(0).asText());
        assertEquals("987-65-4321", verified.get("results").get(1).asText());

        // An unclosed group makes the pattern invalid; the answer is 400 with a body that contains
        // the word Unclosed.
        Reply malformed = call("alice", "POST", REST + "/extraction/verify", "{\"pattern\":\"(\\\\d{3\",\"text\":\"a 123\"}");
        assertEquals(400, malformed.status());
        assertTrue(malformed.body().contains("Unclosed"));

        // Empty text gives 200 with an empty body rather than an empty results array.
        Reply empty = call("alice", "POST", REST + "/extraction/verify", "{\"pattern\":\"\\\\d\",\"text\":\"\"}");
        assertEquals(200, empty.status());
        assertEquals("", empty.body());
    }
}
