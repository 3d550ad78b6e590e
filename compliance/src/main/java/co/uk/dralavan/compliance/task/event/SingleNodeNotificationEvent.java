/*
 * Cluster event that carries the id of one elected node, which also serves as the event source.
 * Equality combines the superclass check with the node id, so two events are equal only when they
 * are of the same class and name the same node, and hashCode mixes the same two parts.
 */
package co.uk.dralavan.compliance.task.event;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;

import jakarta.annotation.Nonnull;

import java.util.Objects;

/**
 * Notification event received by <strong>A SINGLE Confluence Node</strong>
 * in a cluster.
 */
public class SingleNodeNotificationEvent extends ConfluenceEvent implements ClusterEvent {
    private final String electedNodeId;

    /**
     * The id must be non-null, since equals calls electedNodeId.equals on it directly.
     */
    public SingleNodeNotificationEvent(@Nonnull final String electedNodeId) {
        super(electedNodeId);
        this.electedNodeId = electedNodeId;
    }

    public String getElectedNodeId() {
        return electedNodeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        SingleNodeNotificationEvent that = (SingleNodeNotificationEvent) o;
        return electedNodeId.equals(that.electedNodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), electedNodeId);
    }
}
