/*
 * Exercises automation rules and ad hoc actions end to end on a running host. A rule scoped to DEV
 * labels and classifies pages and queues mail for new results of the SSN extraction. The
 * notification job is then run by hand, and the mail files it writes to the outbox directory are
 * read back. A second test redacts a result in every page version through the ad hoc endpoint,
 * then follows the action log through page deletion, maintenance and a log row whose user no
 * longer exists.
 */
package co.uk.dralavan.compliance.service;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutomationServiceTest extends HostTestBase {

    /**
     * Reads the executions counter of the first rule in the automation list.
     */
    private static int executions() {
        return get("admin", REST + "/automation").json().get(0).get("executions").asInt();
    }

    /**
     * Lists the outbox file names in sorted order. Before any mail is written the directory may
     * not exist, and that case counts as empty.
     */
    private static List<String> outboxFiles() throws Exception {
        if (!Files.isDirectory(outbox)) {
            return List.of();
        }
        try (Stream<java.nio.file.Path> files = Files.list(outbox)) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void rulesActOnNewResultsInTheirScope() throws Exception {
        int ssn = scanForSocialSecurityNumbers();
        // The rule fires on new results of the extraction id returned above, in space DEV only,
        // with detection off. It adds the label has-ssn, sets level 0 and mails alice.
        call("admin", "POST", REST + "/automation", "{\"name\":\"Tag\",\"enabled\":true,\"detectionEnabled\":false,\"extractions\":["
                + ssn + "],\"scope\":[\"DEV\"],\"actions\":[{\"type\":\"label\",\"label\":\"has-ssn\"},{\"type\":\"classify\",\"level\":0},"
                + "{\"type\":\"email\",\"users\":\"alice\"}]}");

        long page = createPage("alice", "DEV", "Payroll", "<p>123-45-6789</p>");
        JsonNode json = get("alice", "/rest/api/content/" + page).json();
        assertEquals("has-ssn", json.get("metadata").get("labels").get("results").get(0).get("name").asText());
        // Level 0 reads back as Highly Restricted, and the rule's execution counter is now one.
        assertEquals("Highly Restricted", level(page));
        assertEquals(1, executions());

        // The same text in OPS is outside the rule's scope, so the page gets no label and no
        // level, and the counter stays at one.
        long ops = createPage("alice", "OPS", "Ops payroll", "<p>123-45-6789</p>");
        assertEquals(0, get("alice", "/rest/api/content/" + ops).json().get("metadata").get("labels").get("results").size());
        assertNull(level(ops));
        assertEquals(1, executions());

        // Nothing reaches the outbox until the notification job runs. The job then writes one file
        // per recipient, named ending in -username.eml.
        assertTrue(outboxFiles().isEmpty());
        JsonNode run = call("admin", "POST", "/rest/host/jobs/compliance-notification-job", null).json();
        assertEquals("SUCCESS", run.get("outcome").asText());
        List<String> sent = outboxFiles();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).endsWith("-alice.eml"));
        // The message names the extraction and the DEV page but not the out-of-scope OPS page.
        String mail = Files.readString(outbox.resolve(sent.get(0)));
        assertTrue(mail.contains("To: alice@example.com"));
        assertTrue(mail.contains("Subject: Sensitive Data Entered"));
        assertTrue(mail.contains("SSN"));
        assertTrue(mail.contains("Payroll"));
        assertFalse(mail.contains("Ops payroll"));

        // Running the job a second time writes no new file, so a queued notification is sent only
        // once.
        call("admin", "POST", "/rest/host/jobs/compliance-notification-job", null);
        assertEquals(1, outboxFiles().size());

        // With pageCreator as the user, mail goes to whoever created each page, so the admin's
        // mail names only the admin's page. The outbox then holds alice's first mail plus one new
        // mail each for alice and admin, three in total.
        call("admin", "POST", REST + "/automation", "{\"name\":\"Creators\",\"enabled\":true,\"detectionEnabled\":false,\"extractions\":["
                + ssn + "],\"scope\":[\"OPS\"],\"actions\":[{\"type\":\"email\",\"users\":\"pageCreator\"}]}");
        createPage("alice", "OPS", "Alice rota", "<p>222-22-2222</p>");
        createPage("admin", "OPS", "Admin rota", "<p>333-33-3333</p>");
        call("admin", "POST", "/rest/host/jobs/compliance-notification-job", null);
        List<String> toAdmin = outboxFiles().stream().filter(file -> file.endsWith("-admin.eml")).toList();
        assertEquals(1, toAdmin.size());
        String adminMail = Files.readString(outbox.resolve(toAdmin.get(0)));
        assertTrue(adminMail.contains("Admin rota"));
        assertFalse(adminMail.contains("Alice rota"));
        assertEquals(3, outboxFiles().size());
    }

    /**
     * Collects the action-log entries whose page id equals the given one. path returns a missing
     * node instead of null, so an entry without a page reads 0 and is skipped.
     */
    private static List<JsonNode> redactions(long page) {
        List<JsonNode> found = new ArrayList<>();
        get("admin", REST + "/log/actionLog").json().forEach(action -> {
            if (action.path("page").path("id").asLong() == page) {
                found.add(action);
            }
        });
        return found;
    }

    @Test
    void anAdministratorRedactsTextInEveryVersion() {
        scanForSocialSecurityNumbers();
        // The number appears both in a title attribute and in the text, and a second version is
        // saved, so the redaction is checked across attributes and versions. The escaped
        // backslashes become JSON-escaped quotes, which leaves plain quotes in the stored body.
        long page = createPage("alice", "OPS", "Redacted", "<p title=\\\"444-44-4444\\\">id 444-44-4444</p>");
        call("alice", "PUT", "/rest/api/content/" + page, "{\"version\":{\"number\":2},\"body\":{\"storage\":{\"value\":"
                + "\"<p title=\\\"444-44-4444\\\">id 444-44-4444 again</p>\"}}}");
        int result = firstResult(page);

        assertEquals(200, call("admin", "POST", REST + "/automation/adhoc", "{\"action\":\"redact\",\"selectedItems\":[" + result + "]}").status());
        String body = get("alice", "/rest/api/content/" + page).json().get("body").get("storage").get("value").asText();
        assertFalse(body.contains("444-44-4444"));
        // The attribute value becomes a single block. The text becomes one block per character,
        // eleven for the eleven characters of the number, wrapped in a link to the audit action
        // page, and alice sees no result left.
        assertTrue(body.contains("title=\"█\""));
        assertTrue(body.contains("███████████</a> again"));
        assertTrue(body.contains("/plugins/servlet/server-classification/audit?page=action&amp;id="));
        assertTrue(results("alice", page).isEmpty());

        // Exactly one REDACT action is logged, and it records the page and the acting admin.
        JsonNode actions = get("admin", REST + "/log/actionLog?actionId=1").json();
        assertEquals(1, actions.size());
        assertEquals("REDACT", actions.get(0).get("actionType").asText());
        assertEquals(page, actions.get(0).get("page").get("id").asLong());
        assertEquals("admin", actions.get(0).get("user").get("username").asText());
        // With all=true the analysis still lists the captured text, but marks it inactive.
        JsonNode all = get("alice", REST + "/analysis/page?pid=" + page + "&all=true").json();
        assertEquals("444-44-4444", all.get(0).get("text").asText());
        assertFalse(all.get(0).get("active").asBoolean());

        long other = createPage("alice", "OPS", "Also redacted", "<p>555-55-5555</p>");
        call("admin", "POST", REST + "/automation/adhoc", "{\"action\":\"redact\",\"selectedItems\":[" + firstResult(other) + "]}");
        // Once the first page is deleted, its actions drop out of the log listing while the other
        // page's action stays. Maintenance then empties the log.
        call("alice", "DELETE", "/rest/api/content/" + page, null);
        assertEquals(200, get("admin", REST + "/log/actionLog").status());
        assertTrue(redactions(page).isEmpty());
        assertEquals(1, redactions(other).size());
        assertEquals(200, call("admin", "POST", REST + "/analysis/maintenance", null).status());
        assertEquals(0, get("admin", REST + "/log/actionLog").json().size());

        // When every log row's user is set to a name with no matching user, the log still answers
        // 200 and shows the user as null.
        sql("UPDATE AO_E5C20A_LOG SET \"USER\" = 'gone'");
        Reply logs = get("admin", REST + "/log");
        assertEquals(200, logs.status());
        assertTrue(logs.json().get(0).get("user").isNull());

        // An unknown ad hoc action name is refused with 400.
        assertEquals(400, call("admin", "POST", REST + "/automation/adhoc", "{\"action\":\"shred\",\"selectedItems\":[" + result + "]}").status());
    }
}
