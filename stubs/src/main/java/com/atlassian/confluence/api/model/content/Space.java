// Stand-in for the host REST API's space model.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.reference.Reference;
import com.atlassian.confluence.api.model.web.Icon;

public class Space {
    private final long id;
    private final String key;
    private final String name;
    private final Icon icon;

    public Space(long id, String key, String name, Icon icon) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.icon = icon;
    }

    public static SpaceBuilder builder() {
        return new SpaceBuilder();
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Reference<Icon> getIconRef() {
        return new Reference<>(icon);
    }

    public static class SpaceBuilder {
        private String key;

        public SpaceBuilder key(String key) {
            this.key = key;
            return this;
        }

        /**
         * Sets only the key, leaving id 0 and name and icon null; the real builder takes those
         * too.
         */
        public Space build() {
            return new Space(0, key, null, null);
        }
    }
}
