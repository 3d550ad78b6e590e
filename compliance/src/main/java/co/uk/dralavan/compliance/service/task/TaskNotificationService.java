package co.uk.dralavan.compliance.service.task;

import co.uk.dralavan.compliance.exception.task.TaskPingException;

import com.atlassian.confluence.cluster.ClusterNodeInformation;

import jakarta.annotation.Nullable;

import java.io.IOException;

/**
 * Service to handle notifying other relevant nodes that a task
 * needs to be run.
 */
public interface TaskNotificationService {
    void alertAllNodes() throws TaskPingException, IOException;
    /**
     * A node can be addressed by its cluster information or by its node id. Every parameter here is
     * marked nullable.
     */
    void alertNodeOfTask(@Nullable ClusterNodeInformation clusterNodeInformation) throws IOException, TaskPingException;
    boolean isExecutorBusy(@Nullable ClusterNodeInformation clusterNodeInformation) throws IOException, TaskPingException;
    boolean isExecutorBusy(@Nullable String clusterId) throws IOException, TaskPingException;
}
