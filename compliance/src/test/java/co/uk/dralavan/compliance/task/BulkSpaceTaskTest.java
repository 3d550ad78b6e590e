/*
 * Runs a BULK_CHANGE_SPACE task that turns data classification off. It checks that the task
 * counted every space as a success and that the DEV and OPS space properties now read enabled
 * false. A params type other than enabled is refused when the task is added.
 */
package co.uk.dralavan.compliance.task;

import co.uk.dralavan.compliance.HostTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class BulkSpaceTaskTest extends HostTestBase {

    @Test
    void aSpaceTaskChangesEverySpace() throws Exception {
        get("admin", REST + "/level");
        JsonNode task = awaitTask(addTask("BULK_CHANGE_SPACE", "{\"enabled\":false,\"type\":\"enabled\"}"), "SUCCESS");
        assertEquals(get("admin", REST + "/bulkChangeSpace/getSpaces").json().get("total").asInt(), task.get("success").asInt());
        for (String space : new String[]{"DEV", "OPS"}) {
            assertFalse(get("admin", "/rest/api/space/" + space + "/property/dataclassification").json()
                    .get("value").get("enabled").asBoolean());
        }
        // The params travel as a JSON string inside the JSON body, which is why the inner quotes
        // are escaped twice.
        assertEquals(400, call("admin", "POST", REST + "/task",
                "{\"taskType\":\"BULK_CHANGE_SPACE\",\"paramsJson\":\"{\\\"enabled\\\":false,\\\"type\\\":\\\"other\\\"}\"}").status());
    }
}
