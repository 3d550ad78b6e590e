/*
 * Exercises the level list and its global default through the level, default, usage, global and
 * spaceSetting endpoints. Levels are addressed by position, so deleting one shifts the later
 * levels down by one, and a stored default pointing past it moves with them. A default that
 * pointed at the deleted level becomes -1. Tests that add levels delete them again so that the
 * four defaults remain.
 */
package co.uk.dralavan.compliance.rest;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LevelRestTest extends HostTestBase {

    /**
     * Returns the level names in list order from a level response.
     */
    private static List<String> names(JsonNode levels) {
        List<String> names = new ArrayList<>();
        levels.get("levels").forEach(level -> names.add(level.get("name").asText()));
        return names;
    }

    @Test
    void levelsAreListedCreatedRenamedAndDeleted() {
        // The default levels are readable by a non-admin and come in index order 0 to 3, with the
        // printOnly and dataByline flags on.
        JsonNode levels = get("alice", REST + "/level").json();
        assertEquals(List.of("Highly Restricted", "Restricted", "Internal", "Public"), names(levels));
        assertEquals("dark-red", levels.get("levels").get(0).get("colour").asText());
        assertTrue(levels.get("printOnly").asBoolean());
        assertTrue(levels.get("dataByline").asBoolean());

        // PUT appends a level and returns the updated list, so Secret lands at index 4 and the
        // list holds 5 levels.
        Reply created = call("admin", "PUT", REST + "/level", "{\"name\":\"Secret\",\"description\":\"d\",\"colour\":\"purple\"}");
        assertEquals(5, created.json().get("levels").size());
        assertEquals(200, call("admin", "POST", REST + "/level?index=4", "{\"name\":\"Top Secret\",\"description\":\"d\",\"colour\":\"purple\"}").status());
        assertEquals("Top Secret", names(get("admin", REST + "/level").json()).get(4));
        // The new level is not a default, as its usage reports.
        assertFalse(get("admin", REST + "/level/usage?index=4").json().get("isDefault").asBoolean());
        assertEquals(200, call("admin", "DELETE", REST + "/level?index=4", null).status());
        assertEquals(4, get("admin", REST + "/level").json().get("levels").size());

        assertEquals(401, call("alice", "PUT", REST + "/level", "{\"name\":\"Mine\",\"description\":\"d\",\"colour\":\"red\"}").status());
    }

    @Test
    void theGlobalDefaultLevelIsStoredAndGuardsItsLevel() {
        get("admin", REST + "/level");
        // Setting the global default to level 2 shows up in both the level and global responses
        // and marks level 2 as a default in its usage.
        assertEquals(200, call("admin", "PUT", REST + "/level/default?manageGlobally=true&levelId=2", null).status());
        JsonNode levels = get("admin", REST + "/level").json();
        assertTrue(levels.get("manageDefaultLevelGlobally").asBoolean());
        assertEquals(2, levels.get("globalDefaultLevel").asInt());
        assertEquals(2, get("admin", REST + "/global").json().get("globalDefaultLevel").asInt());
        assertTrue(get("admin", REST + "/level/usage?index=2").json().get("isDefault").asBoolean());

        // Both parameters are needed; leaving out either levelId or manageGlobally gives 400.
        assertEquals(400, call("admin", "PUT", REST + "/level/default?manageGlobally=true", null).status());
        assertEquals(400, call("admin", "PUT", REST + "/level/default?levelId=1", null).status());

        // Deleting the level that is the global default clears the default to -1.
        call("admin", "PUT", REST + "/level", "{\"name\":\"Secret\",\"description\":\"d\",\"colour\":\"purple\"}");
        call("admin", "PUT", REST + "/level/default?manageGlobally=true&levelId=4", null);
        call("admin", "DELETE", REST + "/level?index=4", null);
        assertEquals(-1, get("admin", REST + "/level").json().get("globalDefaultLevel").asInt());

        // Two extra levels are added at 4 and 5, with the default at 5. Deleting level 4 moves Top
        // Secret to index 4, and the default follows it from 5 to 4.
        call("admin", "PUT", REST + "/level", "{\"name\":\"Secret\",\"description\":\"d\",\"colour\":\"purple\"}");
        call("admin", "PUT", REST + "/level", "{\"name\":\"Top Secret\",\"description\":\"d\",\"colour\":\"black\"}");
        call("admin", "PUT", REST + "/level/default?manageGlobally=true&levelId=5", null);
        call("admin", "DELETE", REST + "/level?index=4", null);
        JsonNode shifted = get("admin", REST + "/level").json();
        assertEquals(4, shifted.get("globalDefaultLevel").asInt());
        assertEquals("Top Secret", names(shifted).get(4));
        // Removes Top Secret so that four levels remain.
        call("admin", "DELETE", REST + "/level?index=4", null);
    }

    @Test
    void anOlderSettingsRowLeavesTheCurrentLevelsAlone() {
        get("admin", REST + "/level");
        // Stops managing the default globally and sets it to -1 before the space default is set
        // below.
        call("admin", "PUT", REST + "/level/default?manageGlobally=false&levelId=-1", null);
        // Adds a settings row with id 0 and one level, Old, that belongs to it. The checks below
        // compare counts against the current level list only.
        sql("INSERT INTO AO_E5C20A_SETTINGS (ID) VALUES (0)");
        sql("INSERT INTO AO_E5C20A_CLEVEL (ID, NAME, SETTING_ENTITY_ID) VALUES (0, 'Old', 0)");
        List<String> restrictions = new ArrayList<>();
        // Builds an empty restriction entry for every current level, so the level list and the
        // restriction list start with the same length.
        names(get("admin", REST + "/level").json()).forEach(name -> restrictions.add("{\"name\":\"" + name + "\",\"users\":[],\"groups\":[],\"roles\":[]}"));
        call("admin", "POST", REST + "/global", "{\"restrictions\":[" + String.join(",", restrictions) + "]}");

        // After a level is added, the restriction list must grow to the new level count.
        call("admin", "PUT", REST + "/level", "{\"name\":\"Secret\",\"description\":\"d\",\"colour\":\"purple\"}");
        assertEquals(names(get("admin", REST + "/level").json()).size(), get("admin", REST + "/global").json().get("restrictions").size());
        // Makes the new level 4 the DEV space default; its usage then lists the space by name and
        // key.
        assertEquals(200, call("admin", "POST", REST + "/spaceSetting?spaceKey=DEV", "{\"spaceDefaultLevel\":4}").status());
        assertEquals("Development (DEV)", get("admin", REST + "/level/usage?index=4").json().get("spaceDetails").get(0).asText());
        // Deleting level 4 resets the DEV default to -1 and shrinks the restriction list back to
        // the level count.
        call("admin", "DELETE", REST + "/level?index=4", null);
        assertEquals(-1, get("admin", REST + "/spaceSetting?spaceKey=DEV").json().get("spaceDefaultLevel").asInt());
        assertEquals(names(get("admin", REST + "/level").json()).size(), get("admin", REST + "/global").json().get("restrictions").size());
        // Removes the added rows, deleting the level first because it refers to the settings row.
        sql("DELETE FROM AO_E5C20A_CLEVEL WHERE ID = 0");
        sql("DELETE FROM AO_E5C20A_SETTINGS WHERE ID = 0");
    }
}
