/*
 * Tells cluster nodes over HTTP that task work is waiting, and asks a node whether its task
 * executor is busy. alertAllNodes publishes a cluster event when the cluster has more than one
 * member; otherwise it pings this node directly through alertNodeOfTask. alertNodeOfTask and
 * isExecutorBusy both resolve a base URL with getNodeUrl, append a fixed REST path and issue a GET
 * with a new HTTP client. Any status other than 200 raises TaskPingException. The executor-busy
 * reply body is read as a JSON Boolean.
 */
package co.uk.dralavan.compliance.service.task;

import co.uk.dralavan.compliance.exception.task.TaskPingException;
import co.uk.dralavan.compliance.helper.ClusterHelper;
import co.uk.dralavan.compliance.task.event.AllNodesNotificationEvent;
import co.uk.dralavan.compliance.utils.TaskClusterUtils;

import com.atlassian.confluence.api.service.settings.SettingsService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.util.tomcat.TomcatConfigHelper;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class TaskNotificationServiceImpl implements TaskNotificationService {

    private final ClusterHelper clusterHelper;

    @ComponentImport
    private final ClusterManager clusterManager;
    @ComponentImport
    private final TomcatConfigHelper tomcatConfigHelper;
    @ComponentImport
    private final SettingsService settingsService;
    @ComponentImport
    private final EventPublisher eventPublisher;

    private static final Logger log = LoggerFactory.getLogger(TaskNotificationServiceImpl.class);

    /**
     * Appended to the node's base URL for the ping that tells a node a task is waiting.
     */
    private static final String TASK_NOTIFY_PATH = "/rest/server-classification/1.0/task/notify";

    /**
     * Appended to the node's base URL for the query whose JSON body says whether that node's
     * executor is busy.
     */
    private static final String TASK_EXECUTOR_BUSY_PATH = "/rest/server-classification/1.0/task/executor-busy";

    @Inject
    public TaskNotificationServiceImpl(ClusterHelper clusterHelper, ClusterManager clusterManager,
                                       TomcatConfigHelper tomcatConfigHelper, SettingsService settingsService,
                                       EventPublisher eventPublisher) {
        this.clusterHelper = clusterHelper;
        this.clusterManager = clusterManager;
        this.tomcatConfigHelper = tomcatConfigHelper;
        this.settingsService = settingsService;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void alertAllNodes() throws TaskPingException, IOException {
        // Check if cluster
        if (clusterManager.isClustered() && clusterManager.getClusterInformation().getMemberCount() > 1) {
            // Send notification to all nodes via a cluster event
            log.debug("Clustered System. Alerting all nodes");
            eventPublisher.publish(new AllNodesNotificationEvent());
        } else {
            log.debug("Un-clustered System or system only has 1 node. Alerting only single node");
            // When this node's information is null, getNodeUrl falls back to the global base URL.
            alertNodeOfTask(clusterManager.getThisNodeInformation());
        }
    }

    @Override
    public void alertNodeOfTask(@Nullable ClusterNodeInformation clusterNodeInformation) throws IOException, TaskPingException {
        String urlToPing = getNodeUrl(clusterNodeInformation);
        log.debug("Gotten URL to Ping {}", urlToPing);
        // sendTaskPing throws on any status other than 200, so the debug line below is only logged
        // after a successful ping.
        sendTaskPing(urlToPing + TASK_NOTIFY_PATH);
        log.debug("Pinged Scanner on Node {}", clusterNodeInformation == null
                ? "NO_CLUSTER"
                : clusterNodeInformation.getAnonymizedNodeIdentifier());
    }

    @Override
    public boolean isExecutorBusy(@Nullable ClusterNodeInformation clusterNodeInformation) throws IOException, TaskPingException {
        String address = getNodeUrl(clusterNodeInformation) + TASK_EXECUTOR_BUSY_PATH;
        log.debug("Gotten URL to ping {}", address);

        // The parsed Boolean is unboxed for the return. A JSON null body would therefore throw a
        // NullPointerException here.
        return sendTaskRequest(address, Boolean.class);
    }

    @Override
    public boolean isExecutorBusy(@Nullable String clusterId) throws IOException, TaskPingException {
        // Whatever the helper returns is passed on as is. A null node takes the base-URL branch in
        // getNodeUrl.
        ClusterNodeInformation clusterNodeInformation = clusterHelper.getNodeById(clusterId);
        return isExecutorBusy(clusterNodeInformation);
    }

    /**
     * A known node gets a URL built from its details, the Tomcat configuration and the global
     * settings. Null gives the site base URL, so a null node is notified at that base URL plus
     * TASK_NOTIFY_PATH.
     */
    private String getNodeUrl(ClusterNodeInformation clusterNodeInformation) {
        return clusterNodeInformation != null
                ? TaskClusterUtils.getUrlToPing(
                        clusterNodeInformation, tomcatConfigHelper, settingsService.getGlobalSettings())
                : settingsService.getGlobalSettings().getBaseUrl();
    }

    private void sendTaskPing(String address) throws IOException, TaskPingException {
        // A client is created for each call and closed by try-with-resources when the method
        // returns or throws.
        try(CloseableHttpClient httpClient = HttpClients.createDefault()){

            HttpGet httpGet = new HttpGet(address);
            CloseableHttpResponse response = httpClient.execute(httpGet);

            int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success. A 204 or a redirect status also throws.
            if(statusCode != 200) {
                throw new TaskPingException(address, statusCode);
            }
        }
    }

    private <T> T sendTaskRequest(String address, Class<T> tClass) throws IOException, TaskPingException {
        try(CloseableHttpClient httpClient = HttpClients.createDefault()){
            HttpGet httpGet = new HttpGet(address);
            CloseableHttpResponse response = httpClient.execute(httpGet);

            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode != 200) {
                throw new TaskPingException(address, statusCode);
            }

            ObjectMapper mapper = new ObjectMapper();
            // Jackson reads the response entity stream straight into the requested type.
            return mapper.readValue(response.getEntity().getContent(), tClass);
        }

    }
}
