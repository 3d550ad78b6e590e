// Stand-in for the host REST API's expansion of one property of a model object.
package com.atlassian.confluence.api.model;

import java.util.Arrays;

public class Expansion {
    private final String propertyName;

    public Expansion(String propertyName) {
        this.propertyName = propertyName;
    }

    public static Expansion[] combine(String... propertyNames) {
        return Arrays.stream(propertyNames).map(Expansion::new).toArray(Expansion[]::new);
    }
}
