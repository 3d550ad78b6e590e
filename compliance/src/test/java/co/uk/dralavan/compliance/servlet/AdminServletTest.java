/*
 * Checks access to the admin servlet page: the admin gets 200 with the compliance-admin element, a
 * signed-in non-admin gets 403, and a request with no user gets 401.
 */
package co.uk.dralavan.compliance.servlet;

import co.uk.dralavan.compliance.HostTestBase;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminServletTest extends HostTestBase {

    @Test
    void theAdminPageIsForAdministrators() {
        Reply page = get("admin", "/plugins/servlet/server-classification/admin");
        assertEquals(200, page.status());
        assertTrue(page.body().contains("id=\"compliance-admin\""));
        assertEquals(403, get("alice", "/plugins/servlet/server-classification/admin").status());
        assertEquals(401, get(null, "/plugins/servlet/server-classification/admin").status());
    }
}
