package co.uk.dralavan.compliance.task;

import co.uk.dralavan.compliance.HostTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StuckTasksTest extends HostTestBase {

    @Test
    void aTaskLeftInProgressIsTerminatedAtTheNextStart() throws Exception {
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
            connection.createStatement().execute("SHUTDOWN");
        }

        host = start(url);
        assertEquals("TERMINATED", awaitTask(id, "TERMINATED").get("status").asText());
    }
}
