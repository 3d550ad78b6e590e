// Stand-in for the host REST API's space status values.
package com.atlassian.confluence.api.model.content;

public enum SpaceStatus {
    CURRENT
}
