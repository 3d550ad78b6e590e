// Stand-in host: what the host says of itself: its base URL on 127.0.0.1, its HTTP port and its
// database (the settings services, the connector helper and the system information service).
package host.platform;

import com.atlassian.confluence.api.model.settings.GlobalSettings;
import com.atlassian.confluence.api.service.settings.SettingsService;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.status.service.systeminfo.DatabaseInfo;
import com.atlassian.confluence.util.tomcat.TomcatConfigHelper;

import host.ao.AoDatabase;

import java.sql.DatabaseMetaData;
import java.util.Optional;
import java.util.function.IntSupplier;

public class Environment implements SettingsService, TomcatConfigHelper, SystemInformationService {

    private final IntSupplier port;
    private final AoDatabase database;

    public Environment(IntSupplier port, AoDatabase database) {
        this.port = port;
        this.database = database;
    }

    /** The same base URL for the callers of the settings manager. */
    public SettingsManager settingsManager() {
        return () -> new Settings(baseUrl());
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + port.getAsInt();
    }

    @Override
    public GlobalSettings getGlobalSettings() {
        return new GlobalSettings(baseUrl());
    }

    @Override
    public Optional<String> getConnectorPort() {
        return Optional.of(String.valueOf(port.getAsInt()));
    }

    @Override
    public Optional<Integer> getProxyPort() {
        return Optional.empty();
    }

    @Override
    public DatabaseInfo getDatabaseInfo() {
        return database.inTransaction(connection -> {
            DatabaseMetaData metaData = connection.getMetaData();
            return new DatabaseInfo(metaData.getDatabaseProductName(), metaData.getURL());
        });
    }
}
