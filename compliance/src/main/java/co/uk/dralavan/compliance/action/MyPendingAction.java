/*
 * User profile action whose default handler only returns the "input" result, leaving all display
 * to the view mapped to that result.
 */
package co.uk.dralavan.compliance.action;

import com.atlassian.confluence.user.actions.AbstractUserProfileAction;

@SuppressWarnings({"ALL", "deprecation"})
public class MyPendingAction extends AbstractUserProfileAction{

    public MyPendingAction(){}

    public String doDefault() {
        return "input";
    }

}
