package co.uk.dralavan.compliance.utils;

import co.uk.dralavan.compliance.json.task.TaskJson;
import co.uk.dralavan.compliance.utils.task.TaskDBServiceUtils;

import com.atlassian.confluence.api.model.settings.GlobalSettings;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.util.tomcat.TomcatConfigHelper;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskClusterUtils {
    private TaskClusterUtils(){}

    /**
     * Returns the synthetic postfix of the base URL. Useful for sites such as Cloud that sit behind a path instead of a port.
     * For example, we want <code>site-name.atlassian.net/wiki</code> to just return '<code>/wiki</code>'
     * @param baseUrl site base url
     * @return String of the path after the base address
     */
    private static String getPostfix(String baseUrl){
        Pattern p = Pattern.compile("https?://([^/]+)(/.+)?");
        Matcher m = p.matcher(baseUrl);
        if(m.find()){
            return Optional.ofNullable(m.group(2)).orElse("");
        }
        return "";
    }

    /**
     * Returns http/s:// portion of base URL for later reference.
     *
     * @param baseUrl site base url
     * @return String of the scheme, e.g. "https://"
     */
    private static String getScheme(String baseUrl) {
        Pattern p = Pattern.compile("(https?://)?.+");
        Matcher m = p.matcher(baseUrl);
        if(m.find()){
            return m.group(1);
        }
        return "";
    }

    /**
     * Returns the URL of the current active node
     * @param clusterNodeInformation ATL interface: <code>{@link ClusterManager ClusterManager.getThisNodeInformation}</code>
     * @param tomcatConfigHelper ATL interface: <code>{@link TomcatConfigHelper}</code>
     * @param globalSettings ATL interface: <code>{@link GlobalSettings}</code>
     * @return String of the address
     */
    @SuppressWarnings("java:S1192")
    public static String getUrlToPing(ClusterNodeInformation clusterNodeInformation, TomcatConfigHelper tomcatConfigHelper, GlobalSettings globalSettings){
        String hostName = clusterNodeInformation.getLocalSocketAddress().getHostString();
        String port = tomcatConfigHelper.getConnectorPort().orElse("");
        String postfix = getPostfix(globalSettings.getBaseUrl());
        String scheme = getScheme(globalSettings.getBaseUrl());

        // if the proxy port is the default https port
        if(Integer.valueOf(443).equals(tomcatConfigHelper.getProxyPort().orElse(null))){
            // send http not https on the tomcat address
            scheme = "http://";
        }
        return String.format("%s%s:%s%s" , scheme, hostName, port, postfix );
    }

    /**
     * Returns DC cluster ID, or NO_CLUSTER if standalone.
     * <p>
     *     Node identifiers are anonymised.
     * </p>
     * @param clusterManager ATL interface {@link ClusterManager}
     * @return the anonymised string identifier for this cluster.
     */
    public static String getClusterId(ClusterManager clusterManager){
        // Null node information means standalone.
        return Optional.ofNullable(clusterManager.getThisNodeInformation())
                .map(ClusterNodeInformation::getAnonymizedNodeIdentifier)
                .orElse(TaskDBServiceUtils.NO_CLUSTER_IDENTIFIER);
    }

    /**
     * <p>
     *     Does this task belong to the current node?
     *     This happens in homogeneous cases where <code>taskJson.getElectedNode()</code> matches the nodeId of current.
     *     <br><em>or all are executing in standalone mode (node id's are null)</em>
     * </p>
     *
     * @param taskJson a taskJson object
     * @param clusterNodeInformation {@link ClusterNodeInformation} object, can be obtained via <code>clusterManager.getThisNodeInformation()</code>
     * @return <code>true</code> if this task belongs to this node
     */
    public static boolean belongsToCurrNode(TaskJson taskJson, ClusterNodeInformation clusterNodeInformation){
        // With no node information, every task counts as local. Otherwise the elected node must
        // equal this node's identifier, so a null elected node never matches.
        return clusterNodeInformation == null
                || clusterNodeInformation.getAnonymizedNodeIdentifier().equals(taskJson.getElectedNode());
    }
}
