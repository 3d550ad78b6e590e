// Stand-in for the host's states of a running application node.
package com.atlassian.confluence.server;

public enum ApplicationState {
    RUNNING,
    ERROR
}
