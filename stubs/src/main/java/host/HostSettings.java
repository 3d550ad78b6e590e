// Stand-in host: the settings read at start (port, database URL, seed file, mail outbox folder,
// number of nodes).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class HostSettings {

    private final Properties properties = new Properties();

    /**
     * Reads host.properties from the classpath; every key can be overridden by a system property
     * of the same name.
     */
    public static HostSettings load() {
        HostSettings settings = new HostSettings();
        try (InputStream in = HostSettings.class.getClassLoader().getResourceAsStream("host.properties")) {
            if (in != null) {
                settings.properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String name : settings.properties.stringPropertyNames()) {
            String override = System.getProperty(name);
            if (override != null) {
                settings.properties.setProperty(name, override);
            }
        }
        return settings;
    }

    public HostSettings set(String name, String value) {
        properties.setProperty(name, value);
        return this;
    }

    public int getPort() {
        return Integer.parseInt(properties.getProperty("host.port", "0"));
    }

    public String getDatabaseUrl() {
        return properties.getProperty("host.db.url");
    }

    public String getSeed() {
        return properties.getProperty("host.seed");
    }

    /** How many nodes start in one process: 1 for a single host, more for a cluster. */
    public int getNodes() {
        return Integer.parseInt(properties.getProperty("host.nodes", "1"));
    }

    public String getOutbox() {
        return properties.getProperty("host.outbox");
    }
}
