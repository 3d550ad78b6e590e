/*
 * Runs BULK_CHANGE_CQL tasks that set every page matching a CQL query to a level id. It checks the
 * success count, the resulting level names, the error logged for an invalid level, and the
 * cancelling of both a pending task and a running one.
 */
package co.uk.dralavan.compliance.task;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BulkTasksTest extends HostTestBase {

    @Test
    void aCqlTaskClassifiesEveryMatchingPage() throws Exception {
        get("admin", REST + "/level");
        JsonNode pages = get("admin", "/rest/api/content?spaceKey=DEV").json().get("results");
        // Level id 2 reads back as Internal on every DEV page, with one success per page.
        JsonNode task = awaitTask(addTask("BULK_CHANGE_CQL", "{\"query\":\"space = DEV\",\"level\":2}"), "SUCCESS");
        assertEquals(pages.size(), task.get("success").asInt());
        pages.forEach(page -> assertEquals("Internal", level(page.get("id").asLong())));
        // The wait accepts either status, but the assertion then requires plain SUCCESS. Level id
        // 3 reads back as Public.
        JsonNode either = awaitTask(addTask("BULK_CHANGE_CQL", "{\"query\":\"space = DEV OR space = OPS\",\"level\":3}"), "SUCCESS", "SUCCESS_WITH_ERRORS");
        assertEquals("SUCCESS", either.get("status").asText());
        assertEquals("Public", level(pageId("alice", "OPS", "Runbook")));

        // Level id 9 makes the task fail, and the first entry in its log is the error.
        int bad = addTask("BULK_CHANGE_CQL", "{\"query\":\"space = DEV\",\"level\":9}");
        awaitTask(bad, "FAILED");
        JsonNode log = get("admin", REST + "/task/log/" + bad).json().get("results").get(0);
        assertEquals("ERROR", log.get("logLevel").asText());
        assertEquals("Level ID in params is invalid", log.get("message").asText());
    }

    @Test
    void pendingAndRunningTasksAreCancelled() throws Exception {
        get("admin", REST + "/level");
        // The 250 extra pages give the bulk task enough work to still be in progress when it is
        // cancelled.
        for (int i = 0; i < 250; i++) {
            createPage("alice", "OPS", "Bulk " + i, "<p>x</p>");
        }
        int running = addTask("BULK_CHANGE_CQL", "{\"query\":\"space = OPS\",\"level\":1}");
        awaitTask(running, "IN_PROGRESS");
        // Added while the bulk task is running, this task is cancelled before it starts and reads
        // CANCELLED.
        int pending = addTask("PARALLEL_TEST", null);
        assertEquals(200, call("admin", "PUT", REST + "/task/cancel/" + pending, null).status());
        assertEquals("CANCELLED", get("admin", REST + "/task/" + pending).json().get("status").asText());

        assertEquals(200, call("admin", "PUT", REST + "/task/cancel/" + running, null).status());
        JsonNode cancelled = awaitTask(running, "CANCELLED");
        // After the cancel, every page is accounted for as success, failed or skipped, and some
        // were skipped, so pages left undone are counted rather than dropped.
        int done = cancelled.get("success").asInt() + cancelled.get("failed").asInt() + cancelled.get("skipped").asInt();
        assertEquals(cancelled.get("totalCount").asInt(), done);
        assertEquals(true, cancelled.get("skipped").asInt() > 0);
    }
}
