// Stand-in for the host REST API's expansion of one property of a model object.
package com.atlassian.confluence.api.model;

import java.util.Arrays;
import java.util.Objects;

public class Expansion {
    private final String propertyName;

    public Expansion(String propertyName) {
        this.propertyName = propertyName;
    }

    public static Expansion[] combine(String... propertyNames) {
        return Arrays.stream(propertyNames).map(Expansion::new).toArray(Expansion[]::new);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Expansion && Objects.equals(propertyName, ((Expansion) o).propertyName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(propertyName);
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
