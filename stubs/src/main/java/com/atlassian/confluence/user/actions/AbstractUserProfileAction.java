// Stand-in for the host's base of user profile actions; the profile shown is the signed-in user's.
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public abstract class AbstractUserProfileAction extends ConfluenceActionSupport {
}
