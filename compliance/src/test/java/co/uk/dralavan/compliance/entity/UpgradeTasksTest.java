/*
 * Starts the host on a database that holds only the legacy settings table. It checks that the
 * level names and the global default are carried into the current settings. It also checks that a
 * restart neither reruns the upgrade over them nor drops settings saved in between.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpgradeTasksTest extends HostTestBase {

    /**
     * Uses textValue, so a level whose name is JSON null comes back as null rather than the text
     * "null".
     */
    private static List<String> levelNames() {
        List<String> names = new ArrayList<>();
        get("admin", REST + "/level").json().get("levels").forEach(level -> names.add(level.get("name").textValue()));
        return names;
    }

    @Test
    void legacySettingsAreUpgradedOnceAndKeptAcrossStarts() throws Exception {
        Path folder = Files.createTempDirectory(Path.of("target"), "upgrade");
        String url = "jdbc:h2:file:" + folder.toAbsolutePath().resolve("db");
        try (Connection connection = DriverManager.getConnection(url, "sa", "");
             Statement statement = connection.createStatement()) {
            // The legacy layout keeps one column per level name, plus a nullable global default
            // level.
            statement.execute("CREATE TABLE AO_E5C20A_SETTINGS (ID INT AUTO_INCREMENT PRIMARY KEY, "
                    + "HIGHLY_RESTRICTED_NAME VARCHAR(255), RESTRICTED_NAME VARCHAR(255), INTERNAL_NAME VARCHAR(255), "
                    + "PUBLIC_NAME VARCHAR(255), GLOBAL_DEFAULT_LEVEL INT)");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO AO_E5C20A_SETTINGS (HIGHLY_RESTRICTED_NAME, "
                    + "RESTRICTED_NAME, INTERNAL_NAME, PUBLIC_NAME, GLOBAL_DEFAULT_LEVEL) VALUES (?, ?, ?, ?, ?)")) {
                // The first row has "Old" in all four names and no default. The second row has
                // Top, null, Low, Open and default 1. The expected names match the second row, so
                // the upgrade takes the later row.
                for (int i = 1; i <= 4; i++) {
                    insert.setString(i, "Old");
                }
                // setObject with null gives the INT column SQL NULL.
                insert.setObject(5, null);
                insert.execute();
                insert.setString(1, "Top");
                insert.setString(2, null);
                insert.setString(3, "Low");
                insert.setString(4, "Open");
                insert.setInt(5, 1);
                insert.execute();
            }
            statement.execute("SHUTDOWN");
        }
        host.stop();

        host = start(url);
        // Arrays.asList is used because List.of rejects the null name.
        assertEquals(Arrays.asList("Top", null, "Low", "Open"), levelNames());
        JsonNode levels = get("admin", REST + "/level").json();
        // The legacy default of 1 turns on global default management with level 1.
        assertTrue(levels.get("manageDefaultLevelGlobally").asBoolean());
        assertEquals(1, levels.get("globalDefaultLevel").asInt());
        // Settings saved after the upgrade must still be there after the next start.
        call("admin", "POST", REST + "/settings", "{\"realTime\":true,\"scheduled\":false,\"actingUser\":\"admin\"}");
        host.stop();

        host = start(url);
        assertEquals(Arrays.asList("Top", null, "Low", "Open"), levelNames());
        assertTrue(get("admin", REST + "/settings").json().get("realTime").asBoolean());
    }
}
