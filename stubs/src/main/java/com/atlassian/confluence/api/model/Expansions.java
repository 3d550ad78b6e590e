// Stand-in for the host REST API's set of expansions.
package com.atlassian.confluence.api.model;

public class Expansions {
    private final Expansion[] expansions;

    public Expansions(Expansion... expansions) {
        this.expansions = expansions.clone();
    }

    public static Expansions of(String... propertyNames) {
        return new Expansions(Expansion.combine(propertyNames));
    }

    public Expansion[] toArray() {
        return expansions.clone();
    }
}
