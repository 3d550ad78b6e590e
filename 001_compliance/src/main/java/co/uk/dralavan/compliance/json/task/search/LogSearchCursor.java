package co.uk.dralavan.compliance.json.task.search;

import co.uk.dralavan.compliance.search.SearchCursor;

/**
 * Cursor whose value is a task log creation time, stored as a Long.
 */
public class LogSearchCursor extends SearchCursor<Long> {

    public LogSearchCursor(boolean next, long timeCreated) {
        super(next, timeCreated);
    }

    public long getTimeCreated() {
        return getValue();
    }

}
