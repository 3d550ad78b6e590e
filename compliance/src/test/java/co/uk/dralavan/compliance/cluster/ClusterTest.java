/*
 * Runs the task engine's tests on a two-node cluster that shares one database, in place of the
 * single host from the base class. Tasks are added on one node and then read back from both,
 * showing their managing and elected nodes, statuses and counts. The tests run in a fixed order
 * because they share the cluster and the pages seeded here. The last test crashes node 2, which
 * the earlier tests still need. Bulk tasks over 250 pages give the cancel and crash tests a task
 * that is still running when they act on it.
 */
package co.uk.dralavan.compliance.cluster;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import host.Host;
import host.HostCluster;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Order matters: test 3 crashes node 2, so it must come after the tests that need node 2 alive.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterTest extends HostTestBase {

    /**
     * A bulk CQL change over space OPS at level 1. The params are themselves JSON inside a JSON
     * string, hence the double escaping.
     */
    private static final String BULK = "{\"taskType\":\"BULK_CHANGE_CQL\",\"paramsJson\":\"{\\\"query\\\":\\\"space = OPS\\\",\\\"level\\\":1}\"}";

    private static HostCluster cluster;
    private static Host node1;
    private static Host node2;

    @BeforeAll
    static void startCluster() throws Exception {
        // The single host from the base is stopped first, and the shared host field is pointed at
        // node 1.
        host.stop();
        cluster = new HostCluster(settings(databaseUrl, "test-seed.json"), 2);
        cluster.start();
        node1 = cluster.node(1);
        node2 = cluster.node(2);
        host = node1;
        get("admin", REST + "/level");
        // 250 OPS pages keep a bulk task busy long enough to check it while it is in progress and
        // to cancel it part way through.
        for (int i = 0; i < 250; i++) {
            createPage("alice", "OPS", "Bulk " + i, "<p>x</p>");
        }
    }

    @AfterAll
    static void stopCluster() throws Exception {
        cluster.stop();
    }

    private static JsonNode task(Host node, int id) {
        return callOn(node, "admin", "GET", REST + "/task/" + id, null).json();
    }

    /** Adds bulk tasks on the given node until one runs on node 2, cancelling the others, and answers it. */
    private static int bulkTaskRunningOnNode2(Host addedOn) throws Exception {
        // Which node runs a task is decided by the cluster, so tasks are retried up to 20 times
        // until node 2 gets one.
        for (int attempt = 0; attempt < 20; attempt++) {
            int id = callOn(addedOn, "admin", "POST", REST + "/task", BULK).json().get("id").asInt();
            JsonNode running = awaitTask(id, "IN_PROGRESS");
            if (running.get("electedNode").asText().equals("node-2")) {
                return id;
            }
            // Each task elected elsewhere is cancelled and awaited, so it no longer runs alongside
            // the next attempt.
            call("admin", "PUT", REST + "/task/cancel/" + id, null);
            awaitTask(id, "CANCELLED");
        }
        throw new AssertionError("No task was elected to node 2");
    }

    @Test
    @Order(1)
    void tasksAddedOnOneNodeRunOnTheRunningNodes() throws Exception {
        Set<String> elected = new HashSet<>();
        // Up to 40 short tasks are added, stopping once both nodes have run at least one.
        for (int i = 0; i < 40 && elected.size() < 2; i++) {
            int id = addTask("PARALLEL_TEST", null);
            JsonNode done = awaitTask(id, "SUCCESS");
            // Every task added here is managed by node 1. Node 2 must report the same elected node
            // and SUCCESS, so both nodes see the shared state.
            assertEquals("node-1", done.get("managerNode").asText());
            elected.add(done.get("electedNode").asText());
            assertEquals(done.get("electedNode").asText(), task(node2, id).get("electedNode").asText());
            assertEquals("SUCCESS", task(node2, id).get("status").asText());
        }
        assertEquals(Set.of("node-1", "node-2"), elected);
    }

    @Test
    @Order(2)
    void aTaskRunningOnAnotherNodeIsCancelledAndKeepsThatNodeBusy() throws Exception {
        int id = bulkTaskRunningOnNode2(node1);
        // The busy flag is read anonymously on each node. Only node 2, which runs the bulk task,
        // reports true.
        assertEquals("true", callOn(node2, null, "GET", REST + "/task/executor-busy", null).body());
        assertEquals("false", callOn(node1, null, "GET", REST + "/task/executor-busy", null).body());

        assertEquals(200, call("admin", "PUT", REST + "/task/cancel/" + id, null).status());
        JsonNode cancelled = awaitTask(id, "CANCELLED");
        // A positive skipped count shows that the cancel stopped the task with pages still left to
        // process.
        assertTrue(cancelled.get("skipped").asInt() > 0);
        assertEquals("CANCELLED", task(node2, id).get("status").asText());
    }

    @Test
    @Order(3)
    void theTasksOfACrashedNodeAreRecovered() throws Exception {
        // The task is added on node 2, so node 2 is both its manager and the node that runs it.
        int id = bulkTaskRunningOnNode2(node2);
        assertEquals("node-2", task(node1, id).get("managerNode").asText());
        assertEquals(202, call("admin", "POST", "/rest/host/nodes/2/crash", null).status());
        // Polls every 100 ms, up to 100 times (about 10 seconds), until node 2 stops answering.
        for (int i = 0; i < 100 && isServing(node2); i++) {
            Thread.sleep(100);
        }

        // The task is backdated, then the maintenance job runs once, and node 1 should take over
        // its management. A second backdate lets the next run also see the task past the limit,
        // and that run ends it as TERMINATED.
        backdate(id);
        call("admin", "POST", "/rest/host/jobs/compliance-task-maintenance-job", null);
        assertEquals("node-1", task(node1, id).get("managerNode").asText());
        backdate(id);
        call("admin", "POST", "/rest/host/jobs/compliance-task-maintenance-job", null);
        assertEquals("TERMINATED", task(node1, id).get("status").asText());
    }

    /**
     * Any RuntimeException counts as not serving, because a crashed node may fail the request
     * instead of answering it.
     */
    private static boolean isServing(Host node) {
        try {
            return callOn(node, null, "GET", REST + "/task/notify", null).status() == 200;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Moves the task's last status change three minutes back, past the plugin's limit for tasks of dead nodes. */
    private static void backdate(int id) throws Exception {
        try (Connection connection = DriverManager.getConnection(databaseUrl, "sa", "");
             PreparedStatement statement = connection.prepareStatement("UPDATE AO_E5C20A_TASK SET LAST_STATUS_CHANGE = DATEADD(MINUTE, -3, CURRENT_TIMESTAMP) WHERE ID = ?")) {
            statement.setInt(1, id);
            statement.execute();
        }
    }
}
