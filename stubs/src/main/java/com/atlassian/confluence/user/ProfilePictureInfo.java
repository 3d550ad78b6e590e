// Stand-in for the host's profile picture of a user (where the image is found).
package com.atlassian.confluence.user;

public class ProfilePictureInfo {
    private final String uriReference;

    public ProfilePictureInfo(String uriReference) {
        this.uriReference = uriReference;
    }

    public String getUriReference() {
        return uriReference;
    }
}
