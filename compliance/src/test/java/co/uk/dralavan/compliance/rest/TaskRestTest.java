/*
 * Drives the task REST endpoints of a running host. Tasks are added by POST and waited on until
 * they reach a status. Their logs and search results are paged through by following the next
 * cursor that each reply carries. The tests cover a plain and an exclusive test task, cursor
 * paging over log entries that share one timestamp, refusal of bad task types, bad parameters and
 * non-admin callers, and a filtered newest-first task search.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskRestTest extends HostTestBase {

    @Test
    void testTasksRunToSuccessWithTheirLog() throws Exception {
        JsonNode added = call("admin", "POST", REST + "/task", "{\"taskType\":\"PARALLEL_TEST\"}").json();
        // A freshly added task reads PENDING, and the test then waits for it to reach SUCCESS.
        assertEquals("PENDING", added.get("status").asText());
        awaitTask(added.get("id").asInt(), "SUCCESS");
        JsonNode log = get("admin", REST + "/task/log/" + added.get("id").asInt()).json();
        // The parallel test task leaves exactly one log entry, at INFO level.
        assertEquals(1, log.get("results").size());
        assertEquals("INFO", log.get("results").get(0).get("logLevel").asText());

        int exclusive = addTask("EXCLUSIVE_TEST", null);
        assertTrue(awaitTask(exclusive, "SUCCESS").get("exclusiveExecution").asBoolean());
        // Cancelling a task that has already finished is answered with 500, and the task's status
        // stays SUCCESS.
        assertEquals(500, call("admin", "PUT", REST + "/task/cancel/" + exclusive, null).status());
        assertEquals("SUCCESS", get("admin", REST + "/task/" + exclusive).json().get("status").asText());
    }

    @Test
    void theLogPagesThroughEntriesOfTheSameTime() throws Exception {
        int id = addTask("PARALLEL_TEST", null);
        awaitTask(id, "SUCCESS");
        // Four extra log rows share one creation time, so paging must break ties between equal
        // times or it will repeat or skip entries. With the task's own entry that makes five.
        Timestamp time = Timestamp.valueOf("2026-01-01 00:00:00");
        for (int i = 1; i <= 4; i++) {
            sql("INSERT INTO AO_E5C20A_TASK_LOG (TIME_CREATED, MESSAGE, TASK_ID, LOG_LEVEL) VALUES (?, ?, ?, 'INFO')", time, "Same " + i, id);
        }
        List<String> messages = new ArrayList<>();
        // The first request carries no cursor. Each later request appends the URL-encoded next
        // value, and the loop ends when next is null.
        String cursor = "";
        do {
            JsonNode page = get("admin", REST + "/task/log/" + id + "?limit=2" + cursor).json();
            page.get("results").forEach(log -> messages.add(log.get("message").asText()));
            cursor = page.get("next").isNull() ? null : "&cursor=" + URLEncoder.encode(page.get("next").asText(), StandardCharsets.UTF_8);
        } while (cursor != null);
        // Five messages with five distinct values show that every entry came back exactly once
        // across the limit-2 pages, with none skipped and none repeated.
        assertEquals(5, messages.size());
        assertEquals(5, new HashSet<>(messages).size());
    }

    @Test
    void badTasksAndNonAdministratorsAreRefused() {
        // An unknown task type and BULK_CHANGE_CQL with an empty params object are both rejected
        // with 400, and a non-admin caller gets 403.
        assertEquals(400, call("admin", "POST", REST + "/task", "{\"taskType\":\"NOPE\"}").status());
        assertEquals(400, call("admin", "POST", REST + "/task", "{\"taskType\":\"BULK_CHANGE_CQL\",\"paramsJson\":\"{}\"}").status());
        assertEquals(403, call("alice", "POST", REST + "/task", "{\"taskType\":\"PARALLEL_TEST\"}").status());
        // The notify and executor-busy endpoints answer a caller with no user, and the busy flag
        // reads false at this point.
        assertEquals(200, get(null, REST + "/task/notify").status());
        assertEquals("false", get(null, REST + "/task/executor-busy").body());
    }

    @Test
    void theSearchPagesThroughTasksNewestFirst() throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each new id is put at the front of the list, so ids ends up newest first, the order
            // the search is expected to return.
            ids.add(0, addTask("PARALLEL_TEST", null));
            awaitTask(ids.get(0), "SUCCESS");
        }
        // An exclusive task is added but not awaited. The type and status filter below keeps it
        // out of the results.
        addTask("EXCLUSIVE_TEST", null);
        String filter = "{\"taskTypes\":[\"PARALLEL_TEST\"],\"statuses\":[\"SUCCESS\"]}";
        JsonNode first = call("admin", "POST", REST + "/task/search?limit=2", filter).json();
        assertEquals(2, first.get("results").size());
        assertEquals((int) ids.get(0), first.get("results").get(0).get("id").asInt());
        assertEquals((int) ids.get(1), first.get("results").get(1).get("id").asInt());
        // The first page has no previous cursor, while the second page must have one.
        assertNull(first.get("prev").textValue());

        JsonNode second = call("admin", "POST", REST + "/task/search?limit=2&cursor=" + first.get("next").asText(), filter).json();
        // The second page begins with the oldest of the three tasks. It may hold more results, so
        // only a lower bound on its size is checked.
        assertTrue(second.get("results").size() >= 1);
        assertEquals((int) ids.get(2), second.get("results").get(0).get("id").asInt());
        assertNotEquals(null, second.get("prev").textValue());
        second.get("results").forEach(task -> assertEquals("PARALLEL_TEST", task.get("taskType").asText()));
    }
}
