// Stand-in for the host's status of one cluster node.
package com.atlassian.confluence.cluster;

import com.atlassian.confluence.server.ApplicationState;

public class NodeStatus {
    private final ApplicationState applicationState;

    public NodeStatus(ApplicationState applicationState) {
        this.applicationState = applicationState;
    }

    public ApplicationState getApplicationState() {
        return applicationState;
    }
}
