// Stand-in for the host's wrapper in which a cluster event arrives from another node.
package com.atlassian.confluence.event.events.cluster;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class ClusterEventWrapper extends ConfluenceEvent {
    private final ClusterEvent event;

    public ClusterEventWrapper(Object source, ClusterEvent event) {
        super(source);
        this.event = event;
    }

    public Object getEvent() {
        return event;
    }
}
