// Stand-in for the host's information about the whole cluster.
package com.atlassian.confluence.cluster;

public class ClusterInformation {
    private final int memberCount;

    public ClusterInformation(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getMemberCount() {
        return memberCount;
    }
}
