// Stand-in for the host's cluster lock service, written from the plugin's calls.
package com.atlassian.beehive;

public interface ClusterLockService {

    ClusterLock getLockForName(String lockName);
}
