// Stand-in for the host's cache settings: expiry after access and maximum size.
package com.atlassian.cache;

public class CacheSettings {
    private final Long expireAfterAccess;
    private final Integer maxEntries;

    public CacheSettings(Long expireAfterAccess, Integer maxEntries) {
        this.expireAfterAccess = expireAfterAccess;
        this.maxEntries = maxEntries;
    }

    /** Milliseconds after the last access, or null for no expiry. */
    public Long getExpireAfterAccess() {
        return expireAfterAccess;
    }

    /** Maximum number of entries, or null for no limit. */
    public Integer getMaxEntries() {
        return maxEntries;
    }
}
