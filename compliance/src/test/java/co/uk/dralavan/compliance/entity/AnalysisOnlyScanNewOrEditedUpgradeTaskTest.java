/*
 * Builds a file H2 database holding only a settings row with a last scheduled scan time. It then
 * starts the host on it twice with the same seed. The status counts after each start show that
 * pages edited since that scan are marked by the first start and not again by the second.
 */
package co.uk.dralavan.compliance.entity;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AnalysisOnlyScanNewOrEditedUpgradeTaskTest extends HostTestBase {

    @Test
    void pagesEditedSinceTheLastScheduledScanAreMarkedOnce() throws Exception {
        // A new file-based database under target, so it outlasts host restarts and every run
        // starts with no tables.
        String url = "jdbc:h2:file:" + Files.createTempDirectory(Path.of("target"), "only-scan-new-or-edited").toAbsolutePath().resolve("db");
        try (Connection connection = DriverManager.getConnection(url, "sa", "");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE AO_E5C20A_SETTINGS (ID INT AUTO_INCREMENT PRIMARY KEY, "
                    + "ACTING_USER VARCHAR(255), LAST_SCHEDULED_SCAN TIMESTAMP)");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO AO_E5C20A_SETTINGS (ACTING_USER, LAST_SCHEDULED_SCAN) VALUES (?, ?)")) {
                insert.setString(1, "admin");
                insert.setTimestamp(2, Timestamp.valueOf("2024-06-01 12:00:00"));
                insert.execute();
            }
            // SHUTDOWN closes the H2 database, so the host can open the same file.
            statement.execute("SHUTDOWN");
        }
        host.stop();

        host = start(url, "analysis-upgrade-seed.json");
        call("admin", "POST", REST + "/scope", "{\"scope\":\"enabled\",\"spaces\":[]}");
        JsonNode status = get("admin", REST + "/settings/status").json();
        // After the first start, the counts are 1 scanned and 1 edited since the scan.
        assertEquals(1, status.get("scanned").asInt());
        assertEquals(1, status.get("editedSinceScan").asInt());
        host.stop();

        host = start(url, "analysis-upgrade-seed.json");
        // The second start moves that page to scanned, giving 2 and 0, so the marking is not
        // repeated.
        status = get("admin", REST + "/settings/status").json();
        assertEquals(2, status.get("scanned").asInt());
        assertEquals(0, status.get("editedSinceScan").asInt());
    }
}
