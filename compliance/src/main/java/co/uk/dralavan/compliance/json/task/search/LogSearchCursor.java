package co.uk.dralavan.compliance.json.task.search;

import co.uk.dralavan.compliance.search.SearchCursor;

/**
 * Cursor whose value is a task log creation time, stored as a Long, with the id of the log at that
 * time, which orders logs of the same time.
 */
public class LogSearchCursor extends SearchCursor<Long> {
    private final int id;

    public LogSearchCursor(boolean next, long timeCreated, int id) {
        super(next, timeCreated);
        this.id = id;
    }

    public long getTimeCreated() {
        return getValue();
    }

    public int getId() {
        return id;
    }

}
