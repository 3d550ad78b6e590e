// Stand-in for the host's plain user: name, full name and email, keyed by name.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import java.util.Locale;

public class ConfluenceUserImpl implements ConfluenceUser {
    private final UserKey key;
    private final String name;
    private final String fullName;
    private final String email;

    public ConfluenceUserImpl(String name, String fullName, String email) {
        // The user key here is the name itself; in Confluence a user's key is assigned separately
        // from the name and stays the same when the user is renamed.
        this.key = new UserKey(name);
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public UserKey getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLowerName() {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceUser && key.equals(((ConfluenceUser) o).getKey());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
