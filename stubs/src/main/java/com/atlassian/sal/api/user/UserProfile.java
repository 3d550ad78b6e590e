// Stand-in for SAL's user profile: the key of a user.
package com.atlassian.sal.api.user;

public class UserProfile {
    private final UserKey userKey;

    public UserProfile(UserKey userKey) {
        this.userKey = userKey;
    }

    public UserKey getUserKey() {
        return userKey;
    }
}
