// Stand-in for atlassian-user's plain group implementation: a group known by its name.
package com.atlassian.user;

public class DefaultGroup implements Group {
    private final String name;

    public DefaultGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
