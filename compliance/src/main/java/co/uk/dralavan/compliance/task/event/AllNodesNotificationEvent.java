package co.uk.dralavan.compliance.task.event;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;

/**
 * Notification event received by <strong>ALL Confluence Nodes</strong>
 * in a cluster.
 */
public class AllNodesNotificationEvent extends ConfluenceEvent implements ClusterEvent {
    /**
     * The no-argument form still gives the superclass a non-null source object.
     */
    public AllNodesNotificationEvent() {
        super("");
    }

    public AllNodesNotificationEvent(Object src) {
        super(src);
    }
}
