/*
 * Checks the space configuration action and the profile actions over HTTP as different users. Each
 * check reads the status code or looks for a piece of text in the page body.
 */
package co.uk.dralavan.compliance.action;

import co.uk.dralavan.compliance.HostTestBase;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActionsTest extends HostTestBase {

    @Test
    void theSpaceConfigurationIsForSpaceAdministrators() {
        // Carol is expected to get the DEV configuration page, with the space name and key in its
        // heading. Bob gets 403 for the same URL.
        Reply view = get("carol", "/plugins/compliance/configure-space.action?key=DEV");
        assertEquals(200, view.status());
        assertTrue(view.body().contains("Data classification for Development (DEV)"));
        assertEquals(403, get("bob", "/plugins/compliance/configure-space.action?key=DEV").status());
    }

    @Test
    void theProfilePagesAreForSignedInUsers() {
        assertTrue(get("bob", "/plugins/compliance/my-pending.action").body().contains("id=\"compliance-my-pending\""));
        assertTrue(get("bob", "/plugins/compliance/profile-settings.action").body().contains("Bob Viewer"));
        // With no user, the settings page must answer 401, not the 403 a signed-in user without
        // rights gets.
        assertEquals(401, get(null, "/plugins/compliance/profile-settings.action").status());
    }
}
