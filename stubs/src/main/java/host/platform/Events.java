// Stand-in host: the event publisher. It keeps the registered listeners and calls, in the
// publishing thread, every @EventListener method whose parameter type matches the event. In a
// cluster, a cluster event also goes, wrapped, to the other nodes' listeners.
package host.platform;

import com.atlassian.confluence.event.events.cluster.ClusterEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Events implements EventPublisher {

    private static final Logger log = LoggerFactory.getLogger(Events.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private Nodes nodes;
    private String nodeId;

    void joinCluster(Nodes nodes, String nodeId) {
        this.nodes = nodes;
        this.nodeId = nodeId;
    }

    @Override
    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    @Override
    public void publish(Object event) {
        deliver(event);
        if (nodes != null && event instanceof ClusterEvent) {
            nodes.broadcast(nodeId, (ClusterEvent) event);
        }
    }

    /** Calls this node's listeners only. */
    void deliver(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        log.error("Listener {} failed on {}", method, event, e.getCause());
                    } catch (IllegalAccessException e) {
                        log.error("Listener {} cannot be called", method, e);
                    }
                }
            }
        }
    }
}
