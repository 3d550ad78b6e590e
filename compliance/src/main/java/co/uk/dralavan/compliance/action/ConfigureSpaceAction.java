/*
 * Space admin action whose default handler only returns the "input" result, so what is shown comes
 * from the view mapped to that result.
 */
package co.uk.dralavan.compliance.action;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;

/**
 * Configure Space Action
 *
 */
public class ConfigureSpaceAction extends SpaceAdminAction {
    @Override
    public String doDefault() {
        return "input";
    }
}
