// Stand-in for the host's base event; events of the same class with equal sources are equal.
package com.atlassian.confluence.event.events;

import java.util.Objects;

public abstract class ConfluenceEvent {
    private final Object source;

    public ConfluenceEvent(Object source) {
        this.source = source;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(source, ((ConfluenceEvent) o).source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), source);
    }
}
