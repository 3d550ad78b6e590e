/*
 * Reads the plugin key from a properties resource on the class path, turning a missing resource or
 * a read failure into an unchecked exception.
 */
package co.uk.dralavan.compliance.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PluginUtils {

    private PluginUtils() {
    }

    /**
     * The plugin key, read from the atlassian.plugin.key entry of the build's
     * properties-from-pom.properties file.
     */
    public static String getPluginPropertiesPluginKey() {
        try (InputStream is = PluginUtils.class.getClassLoader().getResourceAsStream("properties-from-pom.properties")) {
            // A missing resource gives null rather than an exception, so this check sends it down
            // the same unchecked failure path.
            if (is == null) {
                throw new IOException("properties-from-pom.properties not found");
            }
            Properties properties = new Properties();
            properties.load(is);
            // Returns null when the file lacks this key.
            return properties.getProperty("atlassian.plugin.key");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
