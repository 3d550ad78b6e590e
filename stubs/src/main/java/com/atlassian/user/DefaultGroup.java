// Stand-in for atlassian-user's plain group implementation: a group known by its name.
package com.atlassian.user;

import java.util.Objects;

public class DefaultGroup implements Group {
    private final String name;

    public DefaultGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Group && Objects.equals(name, ((Group) o).getName());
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
