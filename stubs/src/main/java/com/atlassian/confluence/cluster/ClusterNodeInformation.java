// Stand-in for the host's information about one cluster node: its id and address.
package com.atlassian.confluence.cluster;

import java.net.InetSocketAddress;
import java.util.Objects;

public class ClusterNodeInformation {
    private final String anonymizedNodeIdentifier;
    private final InetSocketAddress localSocketAddress;

    public ClusterNodeInformation(String anonymizedNodeIdentifier, InetSocketAddress localSocketAddress) {
        this.anonymizedNodeIdentifier = anonymizedNodeIdentifier;
        this.localSocketAddress = localSocketAddress;
    }

    public String getAnonymizedNodeIdentifier() {
        return anonymizedNodeIdentifier;
    }

    public InetSocketAddress getLocalSocketAddress() {
        return localSocketAddress;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClusterNodeInformation
                && Objects.equals(anonymizedNodeIdentifier, ((ClusterNodeInformation) o).anonymizedNodeIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(anonymizedNodeIdentifier);
    }
}
