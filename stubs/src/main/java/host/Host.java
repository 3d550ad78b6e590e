// Stand-in host: one running host with the plugin loaded, or one node of a cluster (see
// HostCluster). It reads the plugin's descriptor, brings the ActiveObjects tables up to date, wires
// the plugin's components with Spring, runs the plugin's SAL upgrade tasks, publishes the
// framework-started event and serves HTTP on 127.0.0.1.
package host;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.search.IndexManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.event.events.PluginFrameworkStartedEvent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.scheduler.JobRunner;

import host.ao.AoDatabase;
import host.content.ContentProperties;
import host.content.Contents;
import host.content.Pages;
import host.content.Search;
import host.content.Permissions;
import host.content.SpaceProperties;
import host.content.Spaces;
import host.content.Store;
import host.content.Users;
import host.platform.Caches;
import host.platform.Cluster;
import host.platform.Environment;
import host.platform.Events;
import host.platform.Licensing;
import host.platform.Locks;
import host.platform.Nodes;
import host.platform.Mail;
import host.platform.Scheduler;
import host.platform.Velocity;
import host.web.ContentApi;
import host.web.JobsApi;
import host.web.Json;
import host.web.NodesApi;
import host.web.RestAccess;
import host.web.SignIn;
import host.web.Views;
import host.web.WebSudo;

import jakarta.servlet.DispatcherType;
import jakarta.ws.rs.Path;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.RawEntity;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.glassfish.jersey.server.ServerProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;

public class Host {

    private static final Logger log = LoggerFactory.getLogger(Host.class);
    /** Jersey warns that resource instances are not providers; they are registered as resources. */
    private static final java.util.logging.Logger JERSEY_PROVIDERS = java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

    static {
        JERSEY_PROVIDERS.setLevel(java.util.logging.Level.SEVERE);
    }

    private final HostSettings settings;
    private final ClassLoader classLoader = Host.class.getClassLoader();
    /** What the nodes of a cluster share; a single host has its own. */
    private Store store;
    private final Locks locks;
    private final Nodes nodes;
    private final String nodeId;
    private final HostCluster cluster;
    private com.atlassian.confluence.cluster.ClusterManager clusterManager;
    private Server server;
    private ServerConnector connector;
    private AoDatabase database;
    private Events events;
    private AnnotationConfigApplicationContext hostContext;
    private AnnotationConfigApplicationContext pluginContext;
    private final Scheduler scheduler = new Scheduler();

    public Host(HostSettings settings) {
        this(settings, null, new Locks(), null, null, null);
    }

    /** A node of a cluster, sharing the content, the locks and the database with the other nodes. */
    Host(HostSettings settings, Store store, Locks locks, Nodes nodes, String nodeId, HostCluster cluster) {
        this.settings = settings;
        this.store = store;
        this.locks = locks;
        this.nodes = nodes;
        this.nodeId = nodeId;
        this.cluster = cluster;
    }

    public void start() throws Exception {
        Descriptor descriptor = Descriptor.load(classLoader);
        server = new Server();
        connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(settings.getPort());
        server.addConnector(connector);
        // Bound now, so that the base URL is known while the plugin starts.
        connector.open();

        database = new AoDatabase(settings.getDatabaseUrl());
        if (store == null) {
            store = Store.load(settings.getSeed());
        }
        events = new Events();
        // The plugin's threads, started from here, publish content events on this node.
        store.bindPublisher(events);
        clusterManager = nodes == null ? new Cluster() : nodes.join(nodeId, getPort(), events);
        hostContext = hostBeans(descriptor);

        startActiveObjects(descriptor);
        pluginContext = new AnnotationConfigApplicationContext();
        pluginContext.setParent(hostContext);
        pluginContext.setClassLoader(classLoader);
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(pluginContext);
        scanner.addIncludeFilter(new AnnotationTypeFilter(ConfluenceComponent.class));
        // The plugin's classes live in the package named by its key.
        scanner.scan(descriptor.getPluginKey());
        pluginContext.refresh();
        runPluginUpgradeTasks(descriptor.getPluginKey());
        events.publish(new PluginFrameworkStartedEvent());

        // This stub reads only repeat-interval schedules. A job-config module that gives a
        // cron-expression, which the host accepts, has no repeat-interval, so parsing the empty
        // attribute throws NumberFormatException and stops the start.
        for (Element job : descriptor.modules("job-config")) {
            scheduler.schedule(job.getAttribute("key"),
                    (JobRunner) pluginContext.getBean(Descriptor.children(job, "job").get(0).getAttribute("key")),
                    Long.parseLong(Descriptor.children(job, "schedule").get(0).getAttribute("repeat-interval")));
        }
        server.setHandler(web(descriptor));
        server.start();
        log.info("Host started at {}", getBaseUrl());
    }

    /** The host's routes: the plugin's REST resources, servlets and actions, the page view and the host's own API. */
    private ServletContextHandler web(Descriptor descriptor) throws ReflectiveOperationException {
        ServletContextHandler web = new ServletContextHandler();
        web.setContextPath("/");
        web.addFilter(new FilterHolder(new SignIn(store, events)), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element rest : descriptor.modules("rest")) {
            ResourceConfig config = new ResourceConfig();
            // Statuses without a body go out as they are, not as the server's error page.
            config.property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
            config.register(RestAccess.class);
            config.register(Json.class);
            for (String restPackage : Descriptor.texts(rest, "package")) {
                for (Class<?> resource : classes(restPackage, Path.class)) {
                    config.registerInstances(create(resource));
                }
            }
            // This stub serves only the version written in the module, whereas the host's REST
            // module also answers the same resources under the alias latest.
            web.addServlet(new ServletHolder(new ServletContainer(config)),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        for (Element servlet : descriptor.modules("servlet")) {
            ServletHolder holder = new ServletHolder((jakarta.servlet.Servlet) create(classLoader.loadClass(servlet.getAttribute("class"))));
            for (String pattern : Descriptor.texts(servlet, "url-pattern")) {
                web.addServlet(holder, "/plugins/servlet" + pattern);
            }
        }
        web.addServlet(new ServletHolder(new Views(store, hostContext.getBean(Permissions.class), hostContext.getBean(Velocity.class),
                descriptor, this::create)), "*.action");
        ResourceConfig api = new ResourceConfig().register(RestAccess.class)
                .property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true)
                .registerInstances(new ContentApi(store, hostContext.getBean(Permissions.class),
                        hostContext.getBean(ContentProperties.class), hostContext.getBean(SpaceProperties.class)));
        web.addServlet(new ServletHolder(new ServletContainer(api)), "/rest/api/*");
        web.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig().register(RestAccess.class)
                .property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true)
                .registerInstances(new JobsApi(scheduler, store))
                .registerInstances(cluster == null ? new Object[0] : new Object[]{new NodesApi(cluster, store)}))), "/rest/host/*");
        return web;
    }

    /** The host's own components, the ones the plugin takes by constructor. */
    private AnnotationConfigApplicationContext hostBeans(Descriptor descriptor) throws ReflectiveOperationException {
        Permissions permissions = new Permissions(store);
        Environment environment = new Environment(this::getPort, database);
        Velocity velocity = new Velocity();
        List<Object> beans = List.of(
                database.getActiveObjects(), database.getTransactionTemplate(), database.getTransactionalExecutorFactory(),
                store, events, new Users(store), permissions, new Pages(store), new Spaces(store),
                new SpaceProperties(store, permissions), new Contents(store, permissions), new ContentProperties(store, permissions),
                new Caches(), locks, clusterManager, new Licensing(), velocity, new WebSudo(),
                environment, environment.settingsManager(), new IndexManager() { },
                new Search(store, indexSchema(descriptor), extractors(descriptor)),
                new Mail(velocity, store, java.nio.file.Path.of(settings.getOutbox())));
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        for (Object bean : beans) {
            context.getBeanFactory().registerSingleton(bean.getClass().getName() + "#" + System.identityHashCode(bean), bean);
        }
        context.refresh();
        return context;
    }

    /** The content-property index schema: property key to the JSON paths extracted from it. */
    private static Map<String, List<String>> indexSchema(Descriptor descriptor) {
        Map<String, List<String>> schema = new LinkedHashMap<>();
        for (Element module : descriptor.modules("content-property-index-schema")) {
            for (Element key : Descriptor.children(module, "key")) {
                for (Element extract : Descriptor.children(key, "extract")) {
                    schema.computeIfAbsent(key.getAttribute("property-key"), k -> new ArrayList<>()).add(extract.getAttribute("path"));
                }
            }
        }
        return schema;
    }

    private List<Extractor2> extractors(Descriptor descriptor) throws ReflectiveOperationException {
        List<Extractor2> extractors = new ArrayList<>();
        for (Element module : descriptor.modules("extractor2")) {
            extractors.add((Extractor2) classLoader.loadClass(module.getAttribute("class")).getConstructor().newInstance());
        }
        return extractors;
    }

    @SuppressWarnings("unchecked")
    private void startActiveObjects(Descriptor descriptor) throws ClassNotFoundException {
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        List<ActiveObjectsUpgradeTask> upgradeTasks = new ArrayList<>();
        for (Element ao : descriptor.modules("ao")) {
            for (String entity : Descriptor.texts(ao, "entity")) {
                entities.add((Class<? extends RawEntity<?>>) classLoader.loadClass(entity));
            }
            for (String task : Descriptor.texts(ao, "upgradeTask")) {
                upgradeTasks.add((ActiveObjectsUpgradeTask) create(hostContext, classLoader.loadClass(task)));
            }
        }
        database.start(entities, upgradeTasks);
    }

    /**
     * Runs the plugin's exported SAL upgrade tasks whose build number is above the one stored for
     * the plugin, in build order, then stores the highest that ran. A task that throws is logged
     * and stops the run, so it and the tasks after it run again at the next start.
     */
    private void runPluginUpgradeTasks(String pluginKey) throws Exception {
        int stored = database.inTransaction(connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS HOST_PLUGIN_BUILD (PLUGIN_KEY VARCHAR(255) PRIMARY KEY, BUILD INT NOT NULL)");
            }
            try (PreparedStatement select = connection.prepareStatement("SELECT BUILD FROM HOST_PLUGIN_BUILD WHERE PLUGIN_KEY = ?")) {
                select.setString(1, pluginKey);
                try (ResultSet row = select.executeQuery()) {
                    return row.next() ? row.getInt(1) : 0;
                }
            }
        });
        List<PluginUpgradeTask> tasks = new ArrayList<>(pluginContext.getBeansOfType(PluginUpgradeTask.class).values());
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        int highest = stored;
        for (PluginUpgradeTask task : tasks) {
            if (pluginKey.equals(task.getPluginKey()) && task.getBuildNumber() > stored) {
                log.info("Running upgrade task {}: {}", task.getBuildNumber(), task.getShortDescription());
                try {
                    task.doUpgrade();
                } catch (Exception e) {
                    log.error("Upgrade task {} failed", task.getBuildNumber(), e);
                    break;
                } finally {
                    AuthenticatedUserThreadLocal.reset();
                }
                highest = Math.max(highest, task.getBuildNumber());
            }
        }
        int build = highest;
        database.inTransaction(connection -> {
            try (PreparedStatement merge = connection.prepareStatement("MERGE INTO HOST_PLUGIN_BUILD KEY (PLUGIN_KEY) VALUES (?, ?)")) {
                merge.setString(1, pluginKey);
                merge.setInt(2, build);
                merge.execute();
            }
            return null;
        });
    }

    /** Creates a plugin class the host knows by name, with its constructor's components. */
    private Object create(Class<?> type) {
        return create(pluginContext, type);
    }

    private static Object create(AnnotationConfigApplicationContext context, Class<?> type) {
        return context.getAutowireCapableBeanFactory().createBean(type);
    }

    private List<Class<?>> classes(String packageName, Class<? extends java.lang.annotation.Annotation> annotation) throws ClassNotFoundException {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(annotation));
        List<Class<?>> result = new ArrayList<>();
        for (var definition : scanner.findCandidateComponents(packageName)) {
            result.add(classLoader.loadClass(definition.getBeanClassName()));
        }
        return result;
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() throws Exception {
        scheduler.stop();
        if (server != null) {
            server.stop();
        }
        if (pluginContext != null) {
            pluginContext.close();
        }
        if (hostContext != null) {
            hostContext.close();
        }
        if (database != null && nodes == null) {
            database.close();
        } else if (database != null) {
            database.dispose();
        }
    }

    /**
     * Stops the node as a crash would: it stops serving and running jobs, loses its database
     * connections and leaves the running nodes, and nothing of the plugin is shut down.
     */
    void crash() throws Exception {
        nodes.crash(nodeId);
        scheduler.stop();
        server.stop();
        database.dispose();
    }
}
