// Stand-in for the host's reasons a page was saved.
package com.atlassian.confluence.pages;

public enum PageUpdateTrigger {
    UNKNOWN,
    EDIT_PAGE,
    LINK_REFACTORING,
    SPACE_CREATE
}
