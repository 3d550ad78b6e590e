/*
 * Checks how the classification macro renders. With printOnly off, the level shows in the normal
 * view, and a page without a level shows the pending text. With printOnly on, it shows only when
 * the page is rendered for PDF export.
 */
package co.uk.dralavan.compliance.macro;

import co.uk.dralavan.compliance.HostTestBase;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LevelMacroTest extends HostTestBase {

    /**
     * The quotes are backslash-escaped because the macro markup is placed inside a JSON string.
     */
    private static final String MACRO = "<ac:structured-macro ac:name=\\\"classification\\\" ac:schema-version=\\\"1\\\"/>";

    /**
     * The outputType parameter is added only when one is given, for example "pdf".
     */
    private static String view(long page, String outputType) {
        return get("bob", "/pages/viewpage.action?pageId=" + page + (outputType == null ? "" : "&outputType=" + outputType)).body();
    }

    @Test
    void theMacroShowsTheLevelOnViewOrOnlyOnExport() {
        get("admin", REST + "/level");
        call("admin", "POST", REST + "/global", "{\"printOnly\":false,\"preface\":\"Data Classification: \"}");
        long page = createPage("alice", "DEV", "Labelled", "<p>top</p>" + MACRO);
        long pending = createPage("alice", "DEV", "Unlabelled", MACRO);
        // Only the first page is classified, with level id 1. The second page keeps the macro but
        // has no level.
        call("alice", "POST", REST + "/classify?pid=" + page + "&lid=1", null);

        String view = view(page, null);
        assertTrue(view.contains("Data Classification: "));
        // Level 1 shows as Restricted in orange after the preface, and the raw macro markup is
        // replaced.
        assertTrue(view.contains(">Restricted<"));
        assertTrue(view.contains("orange"));
        assertFalse(view.contains("ac:structured-macro"));
        assertTrue(view(pending, null).contains("Pending Classification"));

        // With printOnly on, the normal view drops the level, but the PDF output still shows it.
        call("admin", "POST", REST + "/global", "{\"printOnly\":true}");
        assertFalse(view(page, null).contains("Restricted"));
        assertTrue(view(page, "pdf").contains(">Restricted<"));
    }
}
