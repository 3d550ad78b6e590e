/*
 * User profile action with a no-argument constructor whose default handler only returns the
 * "input" result, leaving display to that result's mapped view.
 */
package co.uk.dralavan.compliance.action;

import com.atlassian.confluence.user.actions.AbstractUserProfileAction;

@SuppressWarnings({"ALL", "deprecation"})
public class ProfileSettingsAction extends AbstractUserProfileAction{

    public ProfileSettingsAction(){}

    public String doDefault() {
        return "input";
    }

}
