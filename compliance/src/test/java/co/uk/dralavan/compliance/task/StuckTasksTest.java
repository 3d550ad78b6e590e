/*
 * Checks the task lifecycle across host restarts. A task forced back to IN_PROGRESS in a file
 * database is marked TERMINATED when a host starts on it again. The task scanner and delegator
 * threads that a host starts must end when that host stops.
 */
package co.uk.dralavan.compliance.task;

import co.uk.dralavan.compliance.HostTestBase;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class StuckTasksTest extends HostTestBase {

    @Test
    void aTaskLeftInProgressIsTerminatedAtTheNextStart() throws Exception {
        // A file database under target outlives the host, so its task row can be edited while no
        // host is running.
        String url = "jdbc:h2:file:" + Files.createTempDirectory(Path.of("target"), "stuck").toAbsolutePath().resolve("db");
        host.stop();
        host = start(url);
        int id = addTask("PARALLEL_TEST", null);
        awaitTask(id, "SUCCESS");
        host.stop();
        try (Connection connection = DriverManager.getConnection(url, "sa", "");
             PreparedStatement statement = connection.prepareStatement("UPDATE AO_E5C20A_TASK SET TASK_STATUS = ?, TIME_ENDED = NULL WHERE ID = ?")) {
            statement.setString(1, "IN_PROGRESS");
            statement.setInt(2, id);
            statement.execute();
            // SHUTDOWN closes the H2 database so the next host can open the file.
            connection.createStatement().execute("SHUTDOWN");
        }

        host = start(url);
        assertEquals("TERMINATED", awaitTask(id, "TERMINATED").get("status").asText());
    }

    /** The threads running a task scanner or delegator loop. */
    private static Set<Thread> taskThreads() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("run")
                        && (frame.getClassName().endsWith(".TaskScanner") || frame.getClassName().endsWith(".TaskDelegator"))))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    @Test
    void theScannerAndDelegatorStopWithThePlugin() throws Exception {
        // Threads that were already running are subtracted, so only the two started by the new
        // host are checked.
        Set<Thread> others = taskThreads();
        // A fresh in-memory database with a random name keeps this host apart from the others, and
        // DB_CLOSE_DELAY=-1 keeps H2 from dropping it when connections close.
        Host other = start("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        Set<Thread> started = taskThreads();
        started.removeAll(others);
        assertEquals(2, started.size());
        other.stop();
        for (Thread thread : started) {
            // Each thread gets up to five seconds to end after the stop.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }
}
