// Stand-in host: renders the plugin's Velocity templates from the classpath with Apache Velocity.
package host.platform;

import com.atlassian.confluence.plugin.services.VelocityHelperService;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class Velocity implements VelocityHelperService {

    private final VelocityEngine engine;

    public Velocity() {
        Properties properties = new Properties();
        properties.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        properties.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine = new VelocityEngine(properties);
        engine.init();
    }

    @Override
    public String getRenderedTemplate(String templatePath, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        String path = templatePath.startsWith("/") ? templatePath.substring(1) : templatePath;
        engine.getTemplate(path, "UTF-8").merge(new VelocityContext(context), writer);
        return writer.toString();
    }
}
