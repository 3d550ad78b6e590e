// Stand-in for the host's mail notification context: the values a mail template is rendered with.
package com.atlassian.confluence.plugin.descriptor.mail;

import java.util.HashMap;
import java.util.Map;

public class NotificationContext {
    private final Map<String, Object> map;

    public NotificationContext() {
        this(new HashMap<>());
    }

    public NotificationContext(Map<String, Object> map) {
        this.map = new HashMap<>(map);
    }

    public void put(String key, Object value) {
        map.put(key, value);
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public NotificationContext cloneContext() {
        return new NotificationContext(map);
    }
}
