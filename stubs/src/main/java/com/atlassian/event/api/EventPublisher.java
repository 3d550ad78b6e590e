// Stand-in for the host's event publisher, written from the plugin's calls.
package com.atlassian.event.api;

public interface EventPublisher {

    void register(Object listener);

    void unregister(Object listener);

    void publish(Object event);
}
