/*
 * Search cursor whose value is a creation time held as a Long, read back as a primitive long
 * through getTimeCreated.
 */
package co.uk.dralavan.compliance.json.task.search;

import co.uk.dralavan.compliance.search.SearchCursor;

public class TaskSearchCursor extends SearchCursor<Long> {

    public TaskSearchCursor(boolean next, long timeCreated) {
        super(next, timeCreated);
    }

    public long getTimeCreated() {
        return getValue();
    }

}
