// Stand-in for SAL's user profile: key, user name, full name and email of a user.
package com.atlassian.sal.api.user;

public class UserProfile {
    private final UserKey userKey;
    private final String username;
    private final String fullName;
    private final String email;

    public UserProfile(UserKey userKey, String username, String fullName, String email) {
        this.userKey = userKey;
        this.username = username;
        this.fullName = fullName;
        this.email = email;
    }

    public UserKey getUserKey() {
        return userKey;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }
}
