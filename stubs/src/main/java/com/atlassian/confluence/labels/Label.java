// Stand-in for the host's label, known by its name.
package com.atlassian.confluence.labels;

import java.util.Objects;

public class Label {
    private final String name;

    public Label(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Labels are equal by name alone here, while Confluence's labels also compare the namespace.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Label && Objects.equals(name, ((Label) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
