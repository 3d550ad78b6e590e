// Stand-in for the host's space logo (where its image is downloaded from).
package com.atlassian.confluence.spaces;

public class SpaceLogo {
    private final String downloadPath;

    public SpaceLogo(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
