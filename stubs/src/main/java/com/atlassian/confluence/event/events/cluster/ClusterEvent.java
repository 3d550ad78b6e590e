// Stand-in for the host's marker of events that are sent to every cluster node.
package com.atlassian.confluence.event.events.cluster;

public interface ClusterEvent {
}
