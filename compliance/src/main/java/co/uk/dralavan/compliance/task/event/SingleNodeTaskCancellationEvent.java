/*
 * Cluster event that names an elected node and the id of the task it should cancel, with the node
 * id also passed as the event source. Two events are equal only when they are of the same class,
 * pass the superclass check, and match on both task id and node id; hashCode mixes the same three
 * parts.
 */
package co.uk.dralavan.compliance.task.event;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;

import jakarta.annotation.Nonnull;

import java.util.Objects;

public class SingleNodeTaskCancellationEvent extends ConfluenceEvent implements ClusterEvent {
    private final String electedNodeId;
    private final int taskIdToCancel;

    public SingleNodeTaskCancellationEvent(@Nonnull final String electedNodeId, @Nonnull final int taskIdToCancel) {
        super(electedNodeId);
        this.electedNodeId = electedNodeId;
        this.taskIdToCancel = taskIdToCancel;
    }

    public String getElectedNodeId() {
        return electedNodeId;
    }

    public int getTaskIdToCancel() {
        return taskIdToCancel;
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

        SingleNodeTaskCancellationEvent that = (SingleNodeTaskCancellationEvent) o;
        // Objects.equals accepts a null node id on either side.
        return taskIdToCancel == that.taskIdToCancel &&
                Objects.equals(electedNodeId, that.electedNodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), electedNodeId, taskIdToCancel);
    }
}
