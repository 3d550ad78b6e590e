// Stand-in for the host's content types known to search.
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    PAGE
}
