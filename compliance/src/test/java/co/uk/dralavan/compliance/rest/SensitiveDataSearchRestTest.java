/*
 * Checks searching and CSV export of sensitive-data matches. Setup enables the social security
 * pattern before creating pages with two numbers in DEV and one in OPS. A DEV search therefore
 * sees two results and a search across all spaces sees three. Space searches are filtered by text,
 * sort, pattern and date range, while administrators search every space and export CSV with one
 * row per match.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SensitiveDataSearchRestTest extends HostTestBase {

    /**
     * Id of the social security pattern, shared by the setup and the extractions filter.
     */
    private static int ssn;

    @BeforeAll
    static void results() {
        // The pattern is enabled before the pages are created, and the counts below depend on
        // those pages being scanned with it.
        ssn = scanForSocialSecurityNumbers();
        call("admin", "POST", REST + "/extraction/status?id=" + ssn + "&status=true", null);
        createPage("alice", "DEV", "Staff", "<p>222-22-2222 and 111-11-1111</p>");
        createPage("alice", "OPS", "Contractors", "<p>333-33-3333</p>");
    }

    private static List<String> texts(String user, String path) {
        List<String> texts = new ArrayList<>();
        get(user, REST + path).json().get("results").forEach(result -> texts.add(result.get("text").asText()));
        return texts;
    }

    @Test
    void spaceAdministratorsSearchTheirSpace() {
        // carol searches DEV as a space administrator, and bob is refused with 401.
        String base = "/extraction-results?spaceKey=DEV&startAt=0&limit=20";
        List<String> all = texts("carol", base);
        assertEquals(2, all.size());
        assertTrue(all.containsAll(List.of("111-11-1111", "222-22-2222")));
        assertEquals(List.of("222-22-2222"), texts("carol", base + "&query=222"));
        // Sorting by TEXT compares the strings, so 111-11-1111 comes first in ascending order and
        // last in descending order.
        assertEquals(List.of("111-11-1111", "222-22-2222"), texts("carol", base + "&sortKey=TEXT&sortOrder=ASC"));
        assertEquals(List.of("222-22-2222", "111-11-1111"), texts("carol", base + "&sortKey=TEXT&sortOrder=DESC"));
        assertEquals(2, texts("carol", base + "&extractions=" + ssn).size());
        String today = LocalDate.now().toString();
        String tomorrow = LocalDate.now().plusDays(1).toString();
        // The matches are dated today, so the range from today to tomorrow holds both of them and
        // a range in 2020 holds none.
        assertEquals(2, texts("carol", base + "&dateFrom=" + today + "&dateTo=" + tomorrow).size());
        assertEquals(0, texts("carol", base + "&dateFrom=2020-01-01&dateTo=2020-01-02").size());
        assertEquals(401, get("bob", REST + base).status());
    }

    @Test
    void administratorsSearchAndExportEverySpace() {
        JsonNode all = get("admin", REST + "/extraction-results/admin?startAt=0&limit=20").json();
        assertEquals(3, all.get("results").size());

        Reply csv = get("admin", REST + "/extraction-results/admin/csv");
        // The export is a header line plus one line per match. Splitting on an optional CR accepts
        // either line ending, so 3 matches give 4 lines.
        String[] lines = csv.body().trim().split("\r?\n");
        assertEquals("Type,Text,Page,Space,Date", lines[0]);
        assertEquals(4, lines.length);
        assertTrue(csv.body().contains("333-33-3333,Contractors,Operations"));
        String[] dev = get("admin", REST + "/extraction-results/csv?spaceKey=DEV").body().trim().split("\r?\n");
        assertEquals(3, dev.length);

        StringBuilder many = new StringBuilder("<p>");
        // Writes 201 distinct numbers, 400-00-0000 to 400-00-0200, into one page. Together with
        // the 3 earlier matches and the header, the export then has 205 lines, all different, so
        // it goes past 200 rows without repeating any.
        for (int i = 0; i < 201; i++) {
            many.append(String.format("400-00-%04d ", i));
        }
        createPage("alice", "OPS", "Many", many.append("</p>").toString());
        List<String> rows = List.of(get("admin", REST + "/extraction-results/admin/csv").body().trim().split("\r?\n"));
        assertEquals(205, rows.size());
        assertEquals(205, new HashSet<>(rows).size());

        // Adds and enables a pattern containing an apostrophe. The lowercase query o'neil still
        // finds O'Neil, so the text filter ignores case and accepts the quote.
        call("admin", "PUT", REST + "/extraction", "{\"name\":\"Irish names\",\"description\":\"d\",\"icon\":\"id\",\"regEx\":\"O'[A-Z][a-z]+\"}");
        for (JsonNode extraction : get("admin", REST + "/extraction").json()) {
            if (extraction.get("name").asText().equals("Irish names")) {
                call("admin", "POST", REST + "/extraction/status?id=" + extraction.get("id").asInt() + "&status=true", null);
            }
        }
        createPage("alice", "OPS", "Names", "<p>O'Neil</p>");
        assertEquals(List.of("O'Neil"), texts("admin", "/extraction-results/admin?startAt=0&limit=20&query=o'neil"));
    }
}
